/*
 * Builds a horizontal row of mode buttons for each page of a banner and passes the mode that gets
 * checked to the group activity. onBind creates the row and calls addRadioButton, which gives each
 * button a running id that is also its key in modeMap; when a position is bound again, its earlier
 * group and that group's button ids are first dropped from radioGroupList and modeMap.
 * onCheckedChanged clears the checks in the other groups and sends the checked button's mode code
 * through updateModeStatus. No pressed-state test is made, so any check with an id of 0 or more,
 * whether from a touch or from code, leads to a mode switch.
 */
package com.pelsavio.xfj.group;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.pelsavio.xfj.R;
import com.pelsavio.xfj.device.model.DeviceModeGroup;
import com.pelsavio.xfj.device.model.ModeData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ralvanix.di.library.util.DiDisplayUtil;
import org.ralvanix.di.ui.banner.core.DiBannerAdapter;
import org.ralvanix.di.ui.banner.core.DiBannerMo;
import org.ralvanix.di.ui.banner.core.IBindAdapter;

public class ModeGroupAdapter implements IBindAdapter, RadioGroup.OnCheckedChangeListener {

    /**
     * Button id to button and mode; ids come from index, and a rebind removes the ids of that
     * page's previous buttons.
     */
    private final Map<Integer, ModeEntity> modeMap = new HashMap<>();
    /**
     * Holds one group per bound page; a page bound again replaces its old group.
     */
    private final List<RadioGroup> radioGroupList = new ArrayList<>();
    /**
     * The group last bound for each page position.
     */
    private final Map<Integer, RadioGroup> pageGroups = new HashMap<>();
    /**
     * Raised only while another group is being cleared, so callbacks fired during that clear skip
     * the clearing loop.
     */
    private boolean changeGroup = false;

    /**
     * Next button id, never reset, so a page bound again gets new ids: with three modes on each of
     * pages 0 and 1, a rebind of page 1 drops ids 3 to 5 and adds 6 to 8.
     */
    private int index = 0;

    private final GroupActivity activity;

    public ModeGroupAdapter(GroupActivity activity) {
        this.activity = activity;
        modeMap.clear();
        radioGroupList.clear();
    }

    /**
     * Adds one equally weighted button per mode and registers it in modeMap under the current
     * index before advancing it.
     */
    public void addRadioButton(RadioGroup radioGroup, List<ModeData> modeGroup) {
        for (ModeData modeData : modeGroup) {
            RadioButton rb_mode = new RadioButton(activity);
            setRadioButtonAttribute(rb_mode, modeData, index);
            rb_mode.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    1.0f));
            radioGroup.addView(rb_mode);

            modeMap.put(index, new ModeEntity(rb_mode, modeData));
            index++;
        }
    }


    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // clearCheck reports -1, so clearing a group never reaches the mode switch.
        if (group != null && checkedId > -1) {
            if (!changeGroup) {
                // Clears any other group holding a check; in the group that fired, each modeMap
                // entry whose button id matches sends its mode code on.
                for (RadioGroup tempGroup : radioGroupList) {
                    if (group != tempGroup) {
                        if (tempGroup.getCheckedRadioButtonId() != -1) {
                            changeGroup = true;
                            tempGroup.clearCheck();
                            changeGroup = false;
                        }
                    } else {
                        for (Map.Entry<Integer, ModeEntity> entry : modeMap.entrySet()) {
                            if (checkedId == entry.getValue().radioButton.getId()) {
                                updateModeStatus(entry.getValue().modeData.getMode());
                            }
                        }
                    }
                }
            }
        }
    }

    private void setRadioButtonAttribute(RadioButton radioButton, ModeData modeData, int index) {
        radioButton.setText(modeData.getName());
        radioButton.setTextColor(activity.getResources().getColorStateList(R.color.timer_add_selected_color));
        radioButton.setId(index);
        radioButton.setTextSize(12);
        radioButton.setButtonDrawable(android.R.color.transparent);
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setHighlightColor(Color.TRANSPARENT);
        radioButton.setPadding(DiDisplayUtil.dp2px(5), DiDisplayUtil.dp2px(5), DiDisplayUtil.dp2px(5), DiDisplayUtil.dp2px(5));
        radioButton.setGravity(Gravity.CENTER);
        radioButton.setBackgroundColor(Color.TRANSPARENT);
        radioButton.setCompoundDrawablePadding(DiDisplayUtil.dp2px(5));
        parseDeviceModeDrawable(modeData.getMode(), radioButton);
    }

    /**
     * Picks the top icon from the mode code; here 03 and 05 share the shape_01 icon with 01, each
     * code starting with 8 gets the icon of its 0 twin, and any other code keeps shape_01.
     */
    private void parseDeviceModeDrawable(String modeType, RadioButton radioButton) {
        Drawable drawable = activity.getDrawable(R.drawable.shape_01_select);
        switch (modeType) {
            case "01": {
                drawable = activity.getDrawable(R.drawable.shape_01_select);
                break;
            }
            case "02": {
                drawable = activity.getDrawable(R.drawable.shape_02_select);
                break;
            }
            case "03": {
                drawable = activity.getDrawable(R.drawable.shape_01_select);
                break;
            }
            case "04": {
                drawable = activity.getDrawable(R.drawable.shape_04_select);
                break;
            }
            case "05": {
                drawable = activity.getDrawable(R.drawable.shape_01_select);
                break;
            }
            case "06": {
                drawable = activity.getDrawable(R.drawable.shape_06_select);
                break;
            }
            case "07": {
                drawable = activity.getDrawable(R.drawable.shape_07_select);
                break;
            }
            case "81": {
                drawable = activity.getDrawable(R.drawable.shape_01_select);
                break;
            }
            case "82": {
                drawable = activity.getDrawable(R.drawable.shape_02_select);
                break;
            }
            case "83": {
                drawable = activity.getDrawable(R.drawable.shape_01_select);
                break;
            }
            case "84": {
                drawable = activity.getDrawable(R.drawable.shape_04_select);
                break;
            }
            case "85": {
                drawable = activity.getDrawable(R.drawable.shape_01_select);
                break;
            }
            case "86": {
                drawable = activity.getDrawable(R.drawable.shape_06_select);
                break;
            }
            case "87": {
                drawable = activity.getDrawable(R.drawable.shape_07_select);
                break;
            }
        }
        radioButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @Override
    public void onBind(DiBannerAdapter.HiBannerViewHolder holder, DiBannerMo bannerMo, int position) {
        FrameLayout flRoot = (FrameLayout) holder.findViewById(R.id.fl_root);
        // Drops the group last bound for this position and its buttons' ids, so the clearing loop
        // and the id lookup only see the current group of each page.
        RadioGroup oldGroup = pageGroups.get(position);
        if (oldGroup != null) {
            radioGroupList.remove(oldGroup);
            for (int j = 0; j < oldGroup.getChildCount(); j++) {
                modeMap.remove(oldGroup.getChildAt(j).getId());
            }
        }
        RadioGroup radioGroup = new RadioGroup(activity);
        radioGroupList.add(radioGroup);
        // Remembered so the next bind of the same position can replace it.
        pageGroups.put(position, radioGroup);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        radioGroup.setLayoutParams(params);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        flRoot.addView(radioGroup);

        DeviceModeGroup modeGroupMo = (DeviceModeGroup) bannerMo;
        addRadioButton(radioGroup, modeGroupMo.getModeGroup());
        // Attached after the buttons are added, so building the row fires no mode switch.
        radioGroup.setOnCheckedChangeListener(this);
    }

    /**
     * Pairs a created button with its mode, so a checked id found in modeMap yields the mode code
     * to send.
     */
    private static class ModeEntity {
        private RadioButton radioButton;
        private ModeData modeData;

        public ModeEntity(RadioButton radioButton, ModeData modeData) {
            this.radioButton = radioButton;
            this.modeData = modeData;
        }
    }

    /**
     * Logs the mode code at debug level and forwards it to the activity; called once for each
     * matching button whenever a check with a valid id reaches the group that fired.
     */
    private void updateModeStatus(String modeType) {
        Log.d("dcw","modeType: "+modeType);
        activity.switchMode(modeType);
    }
}
