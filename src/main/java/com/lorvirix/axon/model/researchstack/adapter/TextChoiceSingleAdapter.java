/*
 * Backs a single-choice list where each row shows a radio button with the choice text and an
 * optional description. At most one position is kept in a SparseBooleanArray, and selectItem
 * replaces it. getSelectedValueAsResult returns that choice's value, or null when nothing is
 * picked.
 */
package com.lorvirix.axon.model.researchstack.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.CompoundButtonCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.lorvirix.axon.R;
import com.lorvirix.axon.model.MDChoice;

import java.util.List;

public class TextChoiceSingleAdapter extends RecyclerView.Adapter<TextChoiceSingleAdapter.ChoiceHolder> {

    public List<MDChoice<String>> choiceList;
    /**
     * Holds at most one key, the selected row position, because selectItem clears the array before
     * adding.
     */
    public SparseBooleanArray selectedItem;
    public Context context;
    public int checkboxColor;
    public int textColor;
    public int descriptionColor;

    public TextChoiceSingleAdapter(Context context, List<MDChoice<String>> choiceList, int checkboxColor, int textColor, int descriptionColor) {
        this.choiceList = choiceList;
        this.context = context;
        selectedItem = new SparseBooleanArray();
        this.checkboxColor = checkboxColor;
        this.textColor = textColor;
        this.descriptionColor = descriptionColor;
    }

    @Override
    public int getItemCount() {
        return choiceList.size();
    }

    @Nullable
    public String getSelectedValueAsResult() {
        // keyAt(0) is the only key. Null signals that nothing is selected.
        return selectedItem.size() > 0 ?
                choiceList.get(selectedItem.keyAt(0)).getValue() : null;
    }

    /**
     * notifyDataSetChanged only requests a rebind; rows are bound on the next layout pass, after
     * the put below has run. So the new row shows as checked and the previously checked row as
     * unchecked.
     */
    public void selectItem(int position) {
        selectedItem.clear();
        notifyDataSetChanged();
        selectedItem.put(position, true);
    }


    @Override
    public void onBindViewHolder(@NonNull ChoiceHolder holder, int position) {
        final MDChoice<String> choice = choiceList.get(position);
        holder.radiobutton.setText(choice.getText());
        holder.radiobutton.setTextColor(textColor);
        CompoundButtonCompat.setButtonTintList(holder.radiobutton, ColorStateList.valueOf(checkboxColor));
        // Rows are recycled, so the description is cleared when the choice has none; otherwise it
        // would keep another row's text.
        if (choice.getDetailText() != null) {
            holder.description.setText(choice.getDetailText());
            holder.description.setTextColor(descriptionColor);

        } else {
            holder.description.setText(null);
        }
        // Only the row whose position is in selectedItem is checked; every other row is unchecked.
        holder.radiobutton.setChecked(selectedItem.get(position, false));
    }

    @NonNull
    @Override
    public ChoiceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.md_layout_text_choice_row_single, parent, false);
        return new ChoiceHolder(view);
    }

    public static class ChoiceHolder extends RecyclerView.ViewHolder {
        public RadioButton radiobutton;
        public TextView description;

        public ChoiceHolder(final View itemView) {
            super(itemView);
            radiobutton = itemView.findViewById(R.id.choice_radiobutton);
            description = itemView.findViewById(R.id.choice_description);
            // Taps do not toggle the radio button directly. Its checked state follows
            // selectedItem, which is changed through selectItem.
            radiobutton.setClickable(false);
        }
    }
}
