// Stand-in for a lifecycle library's view-model store (renamed), as HomeFragment calls it.
package support.lifecycle;

import androidx.lifecycle.ViewModel;

import java.util.HashMap;

/**
 * The models of one screen by key. It is itself an androidx ViewModel, obtained from the fragment's
 * ViewModelProvider, so it lives exactly as long as the fragment's own ViewModelStore.
 */
public class ModelStore extends ViewModel {
    /**
     * Overwriting a key leaves the old model uncleared, unlike ViewModelStore.
     */
    public final HashMap<String, Model> models = new HashMap<>();

    @Override
    protected void onCleared() {
        for (Model model : models.values())
            model.clear();
        models.clear();
    }
}
