/*
 * Fourth planning step: lists the tags fetched from AtosService as checkboxes and reports the ids
 * of the checked ones to the hosting activity. The ids of the tags passed to newInstance seed
 * selectedIds. onViewCreated requests the tags, and handleServiceResponse replaces tagList with
 * the reply's contents. updateTagList then builds one checkbox per tag, checking those whose ids
 * are in selectedIds. Each toggle edits selectedIds in place and hands the whole list to the
 * listener.
 */
package pl.dramelix.atos.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.dramelix.atos.R;
import pl.dramelix.atos.dto.TagDTO;
import pl.dramelix.atos.service.AtosService;
import pl.dramelix.atos.service.AtosServiceResponseListener;

public class PlanOrderStep4 extends Fragment implements AtosServiceResponseListener {
    private static final String TAG = "PlanOrderStep4";
    /**
     * Ids of the checked tags. The listener receives this same list object on every change, not a
     * copy.
     */
    private List<String> selectedIds = new ArrayList<>();
    /**
     * Refilled from each successful tags reply, and cleared first so tags are not duplicated
     * across replies.
     */
    private final List<TagDTO> tagList = new ArrayList<>();

    private LinearLayout lvPlanOrderTags;
    private TextView tvPlanOrderNoTags;

    private OnFragmentInteractionListener mListener;

    public PlanOrderStep4() {
    }

    /**
     * Only the tag ids go into the arguments, as a string list. The tag names come back later from
     * the server reply.
     */
    public static PlanOrderStep4 newInstance(List<TagDTO> selectedTags) {
        PlanOrderStep4 fragment = new PlanOrderStep4();
        Bundle args = new Bundle();

        List<String> ids = new ArrayList<>();

        for (TagDTO t : selectedTags) {
            ids.add(t.tagId);
        }

        // The cast holds because ids was created as an ArrayList just above.
        args.putStringArrayList("selectedIds", (ArrayList<String>) ids);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The list read from the arguments becomes the working selection that the checkbox
            // listeners edit.
            selectedIds = getArguments().getStringArrayList("selectedIds");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_plan_order_step4, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        lvPlanOrderTags = view.findViewById(R.id.lvPlanOrderTags);

        tvPlanOrderNoTags = view.findViewById(R.id.tvPlanOrderNoTags);

        AtosService.getInstance(getContext()).getTags(this);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private void updateTagList() {
        // Clearing first keeps a repeated reply from stacking a second set of rows.
        lvPlanOrderTags.removeAllViews();

        // Converts 8 dp to pixels. At a density of 2.0 this gives 16 px, so each row gets 32 px of
        // padding and a 16 px bottom margin.
        int dp8 = (int) (8 * getResources().getDisplayMetrics().density);

        for (int i = 0; i < tagList.size(); i++) {
            TagDTO tag = tagList.get(i);

            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, getContext() != null ? getContext().getTheme() : null));
            checkBox.setTextSize(18);
            // The box glyph is removed, so the row's look comes only from its text and the
            // R.drawable.checkbox background.
            checkBox.setButtonDrawable(null);
            checkBox.setPadding(2 * dp8, 2 * dp8, 2 * dp8, 2 * dp8);
            checkBox.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.checkbox, getContext() != null ? getContext().getTheme() : null));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            lp.setMargins(0, 0, 0, dp8);
            checkBox.setLayoutParams(lp);

            checkBox.setText(tag.tagName);
            // The box is checked before its listener is attached, so preselected tags do not fire
            // onTagsSelected while rows are built.
            if (selectedIds.contains(tag.tagId)) {
                checkBox.setChecked(true);
            }

            checkBox.setOnCheckedChangeListener((compoundButton, checked) -> {
                if (checked) {
                    // The contains check keeps an id from being added twice.
                    if (!selectedIds.contains(tag.tagId)) {
                        selectedIds.add(tag.tagId);
                    }
                } else {
                    // remove(Object) drops the first matching id and does nothing when the id is
                    // absent.
                    selectedIds.remove(tag.tagId);
                }

                // The full current list is reported after every toggle, so the host always holds
                // the whole selection rather than a single change.
                mListener.onTagsSelected(selectedIds);
            });

            lvPlanOrderTags.addView(checkBox);
        }
    }

    @Override
    public void handleServiceResponse(int method, JSONObject result) {
        // GET_TAGS: tags request
        if (method == AtosService.Action.GET_TAGS) {
            try {
                boolean success = result.getBoolean("success");

                if (success) {
                    JSONArray tagArray = result.getJSONArray("message");

                    tagList.clear();

                    // The "no tags" text shows only for a successful reply with an empty array.
                    if (tagArray.length() > 0) {
                        tvPlanOrderNoTags.setVisibility(View.GONE);
                    } else {
                        tvPlanOrderNoTags.setVisibility(View.VISIBLE);
                    }

                    for (int i = 0; i < tagArray.length(); i++) {
                        JSONObject tagJson = tagArray.getJSONObject(i);
                        TagDTO tag = TagDTO.fromJSONObject(tagJson);

                        tagList.add(tag);
                    }

                    // Rows are rebuilt only after the whole array has been read, and only while
                    // attached.
                    if (getContext() != null) {
                        updateTagList();
                    }

                    Log.d(TAG, "Found tags: " + tagArray.length());
                } else {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), getString(R.string.result_success_false), Toast.LENGTH_LONG).show();
                    }
                    Log.e(TAG, "Unable to get tags");
                }
            } catch (JSONException e) {
                // If parsing fails partway through the loop, tagList may hold a partial list. The
                // rows on screen stay as the previous rebuild left them, because updateTagList is
                // not reached.
                Log.e(TAG, "JSONException: " + e.getMessage());
                if (getContext() != null) {
                    Toast.makeText(getContext(), getString(R.string.result_json_exception), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void handleResponseError(int method, int code, String message) {

    }

    public interface OnFragmentInteractionListener {
        void onTagsSelected(List<String> selectedIds);
    }
}
