package agate.analytics.helpers;

import java.util.HashMap;

/**
 * Helper class to convert arrays to Hashmap
 */
public class ArrayToHashMapConverter {

    /**
     * Convert to HashMap
     * @param Keys Key array of hashmap
     * @param Value Value array of hashmap
     * @return map of keys to values, empty if the array lengths differ
     */
    public HashMap<String, Object> converToHashMap(String[] Keys, Object[] Value) {

        HashMap<String, Object> result = new HashMap<>();

        // Mismatched lengths give an empty map, not a partial one. Callers cannot tell this apart
        // from two empty arrays.
        if (Keys.length != Value.length) {
            return result;
        }

        for (int x = 0; x < Keys.length; x++) {
            // A repeated key keeps the value from its last position in the arrays.
            result.put(Keys[x], Value[x]);
        }

        return result;
    }

    /**
     * Convert to HashMap
     * @param Keys Key array of hashmap
     * @param Value Value array of hashmap
     * @return map of keys to parsed integer values, empty if the array lengths differ
     */
    public HashMap<String, Integer> convertToHashMap(String[] Keys, String[] Value) {

        HashMap<String, Integer> result = new HashMap<>();

        if (Keys.length != Value.length) {
            return result;
        }

        for (int x = 0; x < Keys.length; x++) {
            // Integer.valueOf throws NumberFormatException on a null or non-numeric value, so one
            // bad entry stops the whole conversion.
            result.put(Keys[x], Integer.valueOf(Value[x]));
        }

        return result;
    }
}
