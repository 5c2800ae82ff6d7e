/*
 * Static table mapping UpdateMode values to 1 through 4. Each slot is filled in its own try, so a
 * NoSuchFieldError leaves only that entry at zero.
 */
package unnamed;

final class ModeIndexMap {
	
    static final int[] ordinalMap = new int[UpdateMode.values().length];

    static {
    	try {
    		ordinalMap[UpdateMode.FIRST - 1] = 1;
    	} catch (NoSuchFieldError e) {
        }
    	try {
    		ordinalMap[UpdateMode.SECOND - 1] = 2;
    	} catch (NoSuchFieldError e) {
        }
    	try {
    		ordinalMap[UpdateMode.THIRD - 1] = 3;
    	} catch (NoSuchFieldError e) {
        }
    	try {
    		ordinalMap[UpdateMode.FOURTH - 1] = 4;
    	} catch (NoSuchFieldError e) {
        }
    }
    
}
