// Stand-in for a lifecycle library's keyed view-model factory (renamed), as HomeFragment calls it.
package support.lifecycle;

/**
 * A factory that is told the key under which the new model will be stored.
 */
public interface KeyedModelFactory extends ModelFactory {
    <T extends Model> T create(String key, Class<T> modelClass);
}
