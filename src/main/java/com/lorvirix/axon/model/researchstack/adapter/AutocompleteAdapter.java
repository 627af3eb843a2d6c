/*
 * Shows a list of suggestion strings as tappable text rows in a RecyclerView and reports taps back
 * to the caller. Each holder inflates one row layout. Binding fills that row with the string at
 * its position and the shared text colour. A tap goes from the holder's click lambda to the
 * listener given at construction, along with the row's current position.
 */
package com.lorvirix.axon.model.researchstack.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.R;

import java.util.List;

public class AutocompleteAdapter extends RecyclerView.Adapter<AutocompleteAdapter.ChoiceHolder> {

    /**
     * Held by reference, not copied; updateList swaps in a different list.
     */
    public List<String> choiceList;
    public Context context;
    public int textColor;
    public AutocompleteAdapterClickListener autocompleteAdapterClickListener;

    public AutocompleteAdapter(Context context, List<String> choiceList, int textColor, AutocompleteAdapterClickListener autocompleteAdapterClickListener) {
        this.choiceList = choiceList;
        this.context = context;
        this.textColor = textColor;
        this.autocompleteAdapterClickListener = autocompleteAdapterClickListener;
    }

    @Override
    public int getItemCount() {
        return choiceList.size();
    }

    /**
     * Replaces the backing list and redraws every row, since no per-item change is reported. The
     * caller's list is kept by reference, so later edits to it appear only after another notify
     * call.
     */
    public void updateList(List<String> choiceList) {
        this.choiceList = choiceList;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull ChoiceHolder holder, int position) {
        String option = choiceList.get(position);
        holder.autocompleteChoice.setText(option);
        holder.autocompleteChoice.setTextColor(textColor);
    }

    @NonNull
    @Override
    public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.md_layout_autocomplete_row, parent, false);
        return new ChoiceHolder(view);
    }

    /**
     * An inner (non-static) class, so the click lambda can reach the adapter's listener field.
     */
    public class ChoiceHolder extends RecyclerView.ViewHolder {
        public TextView autocompleteChoice;

        public ChoiceHolder(final View itemView) {
            super(itemView);
            autocompleteChoice = itemView.findViewById(R.id.autocomplete_choice);
            // getAdapterPosition is read at click time rather than bind time, so it stays right
            // after the list shifts. It returns RecyclerView.NO_POSITION (-1) when the holder is
            // no longer bound to an item.
            autocompleteChoice.setOnClickListener(view -> autocompleteAdapterClickListener.onClick(view, getAdapterPosition()));
        }
    }

    /**
     * Callback for a tapped suggestion, where position indexes the current choiceList.
     */
    public interface AutocompleteAdapterClickListener {

        void onClick(View v, int position);
    }
}
