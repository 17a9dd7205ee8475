/*
 * Shows parallel lists of titles and image resource ids as item_main tiles in a RecyclerView, and
 * reports taps through one registered callback. The item count comes from titles alone, so images
 * needs at least as many entries. A tap passes the bound position and the text the tile currently
 * shows to onDataReceived.
 */
package com.lantalin.speaking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import lantalin.xyz.R;

public class Adapter_main extends RecyclerView.Adapter<Adapter_main.ViewHolder> {

    public interface AdapterCallback {
        void onDataReceived(int data, CharSequence filename);
    }

    private final Context context;
    private final List<String> titles;
    private final List<Integer> images;
    /**
     * Must be set through setCallback before any tile is tapped, because the click listener calls
     * it with no null check.
     */
    private AdapterCallback callback;

    public Adapter_main(Context context, List<String> titles, List<Integer> images) {
        this.context = context;
        this.titles = titles;
        this.images = images;
    }

    public void setCallback(AdapterCallback callback) {
        this.callback = callback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the item view itself; passing parent
        // still lets the layout parameters resolve against it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_main, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        holder.title.setText(titles.get(position));
        holder.image.setImageResource(images.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The title is read back from the tile's TextView, not from titles, so the second
                // argument is whatever text the tile shows.
                callback.onDataReceived(position, holder.title.getText());
            }
        });
    }

    @Override
    public int getItemCount() {
        return titles.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final ImageView image;

        /**
         * Looks up both child views once per inflated tile, so binding never searches the layout
         * again.
         */
        ViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.title);
            image = itemView.findViewById(R.id.image);
        }
    }
}
