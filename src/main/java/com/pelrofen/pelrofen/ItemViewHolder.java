/*
 * Lets list item holders reach the RecyclerView that contains their view, and that view's adapter,
 * by walking up the view tree.
 */
package com.pelrofen.pelrofen;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewParent;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    public ItemViewHolder(View itemView) {
        super(itemView);
    }

    protected RecyclerView findRecyclerView() {
        if (itemView == null) {
            return null;
        }
        ViewParent parent = itemView.getParent();
        // The nearest RecyclerView ancestor is returned. A view with no such ancestor gives null,
        // and findRecyclerAdapter then gives null too.
        while (parent != null) {
            if (parent instanceof RecyclerView) {
                return (RecyclerView) parent;
            } else {
                parent =parent.getParent();
            }
        }
        return null;
    }

    protected RecyclerView.Adapter findRecyclerAdapter() {
        RecyclerView recyclerView = findRecyclerView();
        return recyclerView != null ? recyclerView.getAdapter() : null;
    }

}
