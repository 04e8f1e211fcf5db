package com.privitra.tools;

public class ArrayUtils {

	/**
	 * Naive search for a byte sequence.
	 */
	public static int indexOf(byte[] source, byte[] target) {
		return indexOf(source, target, 0);
	}
	
	/**
	 * Looks for target from the specified index and returns the index of the
	 * response.
	 * 
	 * @param source
	 *            the source byte array to check from.
	 * @param target
	 *            the byte array to look for in <code>source</code>.
	 * @param fromIndex
	 *            the index to start looking from.
	 * @return index of <code>target</code> in source starting from
	 *         <code>fromIndex</code>. -1 if not found.
	 */
	public static int indexOf(byte[] source, byte[] target, int fromIndex) {
		// We need to start comparing at fromIndex.
		int index = fromIndex;

		// The end position is calculated
		int endIndex = source.length - target.length + 1;

		// An empty target matches at fromIndex when fromIndex is in range. A target longer than
		// the source returns -1.
		if(endIndex > 0) {
			// While there is still something to compare...
			while(index < endIndex) {
				// Loop start position
				int startIndex = index;
				// The current index of target to look at
				int ti = 0;
				// ti is initially 0 and will increase only if there is a match.
				while(ti < target.length && source[startIndex] == target[ti]) {
					startIndex++;
					ti++;
				}
				// If we have ti elements matched.
				if(ti == target.length) {
					return index;
				}
				index++;
			}
		}
		return -1;
	}
	/**
	 * Finds indexOf <code>targetBytes</code> within <code>sourceBytes</code>.
	 * The search is case insensitive.
	 * 
	 * @param sourceBytes       The array to look for the <code>targetBytes</code> from.
	 */
	public static int indexIgnoreCase(byte[] sourceBytes, byte[] targetBytes, int startIndex, int endIndex) {
	    
	    // endIndex is an exclusive bound on sourceBytes. The last start is endIndex - len, and
	    // startIndex is not checked against the array.
	    int len = targetBytes.length;
	    // The end position is calculated
	    int end = endIndex - len + 1;
	    
	    if(end <= 0) {
	        return -1;
	    }
	        
        int index = startIndex;
        
        // While there is still something to compare...
        while(index < end) {
            // The current index of target to look at
            // ti is initially 0 and will increase only if there is a match.
            int ti = 0;
            while(ti < len) {
                final byte b = sourceBytes[index +ti];
                final byte tb = targetBytes[ti];
                // XOR with 0x20 flips the ASCII case bit, so 'a' (0x61) also matches 'A' (0x41).
                // Any two bytes that differ only in that bit match each other.
                if(b != tb && (b ^ 0x20) != tb) {
                    break;
                }
                ti++;
            }
                
            // If we have ti elements matched.
            if(ti == len) {
                return index;
            }
            index++;
        }
        
        return  -1;
    }    
    
	public static int indexOf(byte[] source, int target, int fromIndex) {
      	int length = source.length;
		for(int i = fromIndex; i < length; i++) {
			// The byte is sign-extended before comparing, so 0xFF never matches and -1 does.
			// Targets must be in the range -128 to 127.
			if(source[i] == target) {
				return i;
			}
		}
		return -1;
	}
	
    /**
     * Finds <code>target</code> starting at <code>fromIndex</code>
     * 
     * @return -1 if not found. The index of <code>target</code> If found.
     */
    public static int indexOf(String[] srcArray, String target, int fromIndex) {
        int len = srcArray.length;
        
        for(int i = fromIndex; i < len; i++) {
            // A null target throws NullPointerException, while null elements in the array are
            // simply skipped.
            if(target.equals(srcArray[i])){
                return i;
            }
        }
        
        return -1;
    }
	
	public static String join(String[] array, String delimiter) {
		if (array == null) {
			return null;
		} 
		int len = array.length;
		if (len == 0) {
			return "";
		}
	
		StringBuilder listString = new StringBuilder();
	
		listString.append(array[0]);
		for (int i = 1; i < len; i++) {
			listString.append(delimiter);
			// Null elements are appended as the text "null".
			listString.append(array[i]);
		}
	
		return listString.toString();
	}	
}
