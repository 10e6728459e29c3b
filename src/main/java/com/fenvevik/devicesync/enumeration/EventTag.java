/*
 * Maps meter event tags to single bits of one byte and converts between a tag list, that byte and
 * a comma-separated display string. NO_TAG stands for an empty set and has no bit of its own, so
 * each method treats it apart from the other tags.
 */
package com.fenvevik.devicesync.enumeration;

import java.util.ArrayList;

public enum EventTag
{
    NO_TAG      ( 0, ( byte ) -1 ),
    CARBS       ( 1, ( byte ) 0x01 ),
    STRESS      ( 2, ( byte ) 0x02 ),
    ILLNESS     ( 3, ( byte ) 0x04 ),
    MEDICINE    ( 4, ( byte ) 0x08 ),
    EXERCISE    ( 5, ( byte ) 0x10 ),
    MOOD        ( 6, ( byte ) 0x20 ),
    GLUCOSE     ( 7, ( byte ) 0x40 ),
    INSULIN     ( 8, ( byte ) 0x80 );

    /**
     * One bit per tag. INSULIN's 0x80 cast to byte is -128, and NO_TAG's -1 has every bit set,
     * which is why NO_TAG is skipped in the bit tests.
     */
    public byte bitMask;   // Bitmask for the corresponding EventTag

    EventTag( int index,
              byte tag )
    {
        this.bitMask = tag;
    }

    public static String tagsToString( ArrayList<EventTag> tags )
    {
        StringBuilder tagString = new StringBuilder( 50 );

        // A list holding NO_TAG prints as "NO_TAG" even if it also holds other tags. Otherwise the
        // names follow declaration order, not list order, so [MOOD, CARBS] gives "CARBS, MOOD".
        if( tags.isEmpty() ||
                tags.contains( NO_TAG ) )
            tagString.append( NO_TAG.name() );
        else
            for( EventTag tag : EventTag.values() )
            {
                if( tag != NO_TAG
                        && tags.contains( tag ) )
                {
                    tagString.append( tagString.length() == 0 ?
                            tag.name() : ", " + tag.name() );
                }
            }

        return tagString.toString();
    }

    public static ArrayList<EventTag> fromBitmask( byte bitmask )
    {
        ArrayList<EventTag> tags = new ArrayList<>();

        for( EventTag tag : EventTag.values() )
        {
            // NO_TAG is declared first, so a zero byte yields exactly [NO_TAG] and the break ends
            // the loop at once.
            if( tag == NO_TAG &&
                    bitmask == 0 )
            {
                tags.add( tag );
                break;
            }

            // Adds each tag whose bit is set in the byte, so 0x41 gives [CARBS, GLUCOSE].
            if( tag != NO_TAG &&
                    ( tag.bitMask & bitmask ) == tag.bitMask )
            {
                tags.add( tag );
            }
        }

        return tags;
    }


    public static byte toBitmask( ArrayList<EventTag> tags )
    {
        byte tag = 0;

        for( EventTag eventTag : EventTag.values() )
        {
            if( eventTag != NO_TAG &&
                    tags.contains( eventTag ) )
            {
                // ORs in each listed tag's bit. An empty list, or one holding only NO_TAG, gives
                // 0.
                tag = ( byte ) ( tag | eventTag.bitMask );
            }
        }

        return tag;
    }
}
