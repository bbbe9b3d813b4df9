/*
 * Maps a numeric code string to one entry in a fixed, statically loaded list of username/password
 * pairs. getIdx parses the code as a zero-based index into that list and returns -1 for anything
 * non-numeric or out of range. isValidNcg, getUsername and getPassword all go through it, and the
 * two getters return an empty string for an invalid code.
 */
package com.lanvino.voip.ui.main.dialer.quickstart;

import java.util.ArrayList;
import java.util.List;

public class NcgAccounts
{
    /**
     * These are the positions of the username and password inside each stored two-element array.
     */
    private static final int USR = 0;

    private static final int PWD = 1;

    private static List<String[]> sAccounts;

    static
    {
        sAccounts = new ArrayList<String[]>();
        sAccounts.add( new String[]{ "15550100001", "<PASSWORD_1>" } );
        sAccounts.add( new String[]{ "15550100002", "<PASSWORD_2>" } );
        sAccounts.add( new String[]{ "15550100003", "<PASSWORD_3>" } );
        sAccounts.add( new String[]{ "15550100004", "<PASSWORD_4>" } );
        sAccounts.add( new String[]{ "15550100005", "<PASSWORD_5>" } );
        sAccounts.add( new String[]{ "15550100006", "<PASSWORD_6>" } );
        sAccounts.add( new String[]{ "15550100007", "<PASSWORD_7>" } );
        sAccounts.add( new String[]{ "15550100008", "<PASSWORD_8>" } );
    }

    /**
     * With eight entries the valid codes are 0 to 7. For example, "3" gives index 3 (the fourth
     * pair), while "8", "-1", "abc" or null each give -1.
     */
    private static int getIdx( String pCode )
    {
        int intPcode = -1;

        try
        {
            intPcode = Integer.parseInt( pCode );
        }
        catch( Exception e )
        {
            return -1;
        }

        if( intPcode < 0 || intPcode >= sAccounts.size() )
        {
            return -1;
        }
        else
        {
            return intPcode;
        }
    }

    public static boolean isValidNcg( String pCode )
    {
        return getIdx( pCode ) != -1;
    }

    public static String getUsername( String pCode )
    {
        int idx = getIdx( pCode );

        if( idx == -1 )
        {
            return "";
        }
        else
        {
            return sAccounts.get( idx )[USR];
        }
    }

    public static String getPassword( String pCode )
    {
        int idx = getIdx( pCode );

        if( idx == -1 )
        {
            return "";
        }
        else
        {
            return sAccounts.get( idx )[PWD];
        }
    }
}
