/*
 * Shows typed suggestions in a list through an ArrayAdapter. getView reuses a recycled row when
 * one is given and otherwise inflates typed_suggestion_item. It then fills in the main text and
 * subtitle. The row background is blue for recent suggestions and green for the rest.
 */
package pl.dramelix.atos.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;

import java.util.List;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.TypedSuggestionDTO;

public class SuggestionAdapter extends ArrayAdapter<TypedSuggestionDTO> {

    public SuggestionAdapter(Context context, List<TypedSuggestionDTO> suggestions) {
        // Passes 0 as the layout resource, because getView inflates typed_suggestion_item itself.
        super(context, 0, suggestions);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is reused as it is. A new row is inflated only when none is supplied.
        if (convertView == null)
            convertView = LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.typed_suggestion_item, parent, false);

        TypedSuggestionDTO suggestion = getItem(position);

        // If getItem returns null, the row is returned without any of its fields changed.
        if (suggestion != null) {
            TextView tvMainName = convertView.findViewById(R.id.tvTypedSuggestionMain);
            TextView tvSubtitle = convertView.findViewById(R.id.tvTypedSuggestionSubtitle);

            tvMainName.setText(suggestion.getMain());
            tvSubtitle.setText(suggestion.getSubtitle());

            // The background is set on every bind, so a reused row always gets the colour that
            // matches its own suggestion.
            convertView.findViewById(R.id.llTypedSuggestion).setBackground(
                    AppCompatResources.getDrawable(getContext(), suggestion.isRecent() ? R.drawable.menu_item_background_blue : R.drawable.menu_item_background_green));
        }

        return convertView;
    }

}
