/*
 * Splits a dotted string, such as an object identifier, into its parts from left to right,
 * returning one part per nextToken call.
 */
package com.privitra;

public final class DotTokenizer
{
	
    private String	input;
    int	position;

    public DotTokenizer(String oid) {
        this.input = oid;
        this.position = 0;
    }   
    
    /**
     * tokens delimited by '.' character.
     */
    public final String nextToken() {
        // A position of -1 means the last part was already returned; e.g. "1.2.840" gives "1",
        // "2", "840", then null.
        if (position == -1)
            return null;

        int end = input.indexOf('.', position);
        if (end == -1) {
            String token = input.substring(position);
            position = -1;
            return token;
        }

        String token = input.substring(position, end);
        position = end + 1;
        return token;
    }
    
}
