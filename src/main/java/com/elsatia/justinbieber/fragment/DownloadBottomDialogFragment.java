package com.elsatia.justinbieber.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.elsatia.justinbieber.R;
import com.elsatia.justinbieber.utils.Utils;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

/**
 * Bottom sheet of the formats a video can be saved in; its one item, action_1, saves the mp3.
 * A click forwards the item's id and format to the listener, then the sheet closes.
 */
public class DownloadBottomDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {
    private ItemClickListener mListener;

    public static DownloadBottomDialogFragment newInstance() {
        return new DownloadBottomDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.download_bottom_sheet, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.action_1).setOnClickListener(this);
    }

    /**
     * Must be called before the sheet is shown.
     */
    public void setDownloadAction(String videoId, ItemClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onClick(View view) {
        mListener.onActionItemClick(view.getId(), Utils.MUSIC);
        dismiss();
    }

    public interface ItemClickListener {
        void onActionItemClick(int itemId, String type);
    }
}
