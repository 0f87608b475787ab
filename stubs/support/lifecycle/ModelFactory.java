// Stand-in for a lifecycle library's view-model factory (renamed), as HomeFragment calls it.
package support.lifecycle;

/**
 * Creates the models that a {@link ModelStore} does not hold yet.
 */
public interface ModelFactory {
    <T extends Model> T create(Class<T> modelClass);
}
