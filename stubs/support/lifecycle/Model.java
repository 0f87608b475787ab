// Stand-in for a lifecycle library's view model (renamed), as HomeFragment calls it.
package support.lifecycle;

/**
 * A screen's model, kept in a {@link ModelStore} while its screen lives.
 */
public class Model {
    /**
     * Called when the store drops this model. A model that holds resources releases them here.
     */
    public void clear() {
    }
}
