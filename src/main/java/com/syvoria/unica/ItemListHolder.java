/*
 * Holds one list in a final field and tags it with the Marker interface.
 */
package com.syvoria.unica;

import java.util.ArrayList;

public final class ItemListHolder
        implements Marker
{

    public ItemListHolder(ArrayList items)
    {
        this.items = items;
    }

    public final ArrayList items;

}
