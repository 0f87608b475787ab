// Stand-in for a lifecycle library's application view-model factory (renamed), as HomeFragment calls it.
package support.lifecycle;

import android.app.Application;

/**
 * Creates models through their no-argument constructor. HomeFragment keeps one process-wide.
 */
public class AppModelFactory implements KeyedModelFactory {
    public static AppModelFactory instance;

    public final Application application;

    public AppModelFactory(Application application) {
        this.application = application;
    }

    @Override
    public <T extends Model> T create(Class<T> modelClass) {
        try {
            // Ignores application, unlike AndroidX, whose factory passes it to AndroidViewModel
            // constructors.
            return modelClass.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create an instance of " + modelClass, e);
        }
    }

    @Override
    public <T extends Model> T create(String key, Class<T> modelClass) {
        return create(modelClass);
    }
}
