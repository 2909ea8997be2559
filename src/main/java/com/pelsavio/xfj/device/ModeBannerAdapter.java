/*
 * Builds a row of mode buttons for each page of a banner, one horizontal RadioGroup per bound
 * page, and passes a user's choice of mode to the device activity. onBind creates the group and
 * calls addRadioButton, which gives each button a running id that is also its key in modeMap, so a
 * checked id leads back to its ModeData. When the user checks a button, onCheckedChanged clears
 * the checks in every other page's group, then asks the activity to check wind and switch mode.
 * updateUI goes the other way, showing a mode reported by the device as a checked button, while
 * setHasDeviceError and enableRadioGroup decide whether buttons can be pressed.
 */
package com.pelsavio.xfj.device;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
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

public class ModeBannerAdapter implements IBindAdapter, RadioGroup.OnCheckedChangeListener {

    /**
     * Maps each button id, which is the running index given when the button was made, to that
     * button and its mode; nothing removes entries, so it covers the buttons of every page bound
     * so far.
     */
    private final Map<Integer, ModeEntity> modeMap = new HashMap<>();
    /**
     * Every group created by onBind, in bind order; onCheckedChanged walks it to clear the checks
     * in groups other than the one the user touched.
     */
    private final List<RadioGroup> radioGroupList = new ArrayList<>();
    /**
     * Raised only while another group is being cleared, so any check-change callback fired during
     * that clear skips the clearing loop instead of starting it again.
     */
    private boolean changeGroup = false;

    /**
     * Next button id; it keeps growing across pages and binds and is never reset, so ids stay
     * distinct within this adapter, e.g. pages of three and four modes get ids 0 to 2 and 3 to 6.
     */
    private int index = 0;

    /**
     * Only the most recently bound holder is kept; the pressed-state check below looks buttons up
     * by id across all pages.
     */
    private DiBannerAdapter.HiBannerViewHolder viewHolder;

    private final DeviceActivity mDeviceActivity;

    /**
     * Read only when choosing the icon for mode 02.
     */
    private final String mDeviceModel;

    /**
     * Read when buttons are created and when a group is bound; changing it later leaves existing
     * buttons as they are, while enableRadioGroup changes buttons already made.
     */
    private boolean hasDeviceError = false;

    public ModeBannerAdapter(DeviceActivity mDeviceActivity, String deviceModel) {
        this.mDeviceActivity = mDeviceActivity;
        this.mDeviceModel = deviceModel;
        modeMap.clear();
        radioGroupList.clear();
    }

    /**
     * Adds one button per mode, each with weight 1 so the row shares its width evenly, and
     * registers it in modeMap under the current index before advancing it; buttons start disabled
     * while a device error is set.
     */
    public void addRadioButton(RadioGroup radioGroup, List<ModeData> modeGroup) {
        for (ModeData modeData : modeGroup) {
            RadioButton rb_mode = new RadioButton(mDeviceActivity);
            setRadioButtonAttribute(rb_mode, modeData, index);
            rb_mode.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    1.0f));
            radioGroup.addView(rb_mode);
            modeMap.put(index, new ModeEntity(rb_mode, modeData));

            index++;
            rb_mode.setEnabled(!hasDeviceError);
        }
    }

    /**
     * Sets the enabled state of every button on every bound page without changing hasDeviceError,
     * so buttons made by later binds still follow that flag.
     */
    public void enableRadioGroup(boolean enable) {
        for (Map.Entry<Integer, ModeEntity> entry : modeMap.entrySet()) {
            entry.getValue().radioButton.setEnabled(enable);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // only react to checks made by the user, not programmatic ones
        if (viewHolder != null) {
            // A holder that has not been bound yet, or an id with no mode, does not block the
            // handling below.
            ModeEntity modeEntity = modeMap.get(checkedId);
            RadioButton radioButton = modeEntity != null ? modeEntity.radioButton : null;
            if (radioButton != null && !radioButton.isPressed()) {
                return;
            }
        }
        // checkedId is -1 when a group is cleared, so clears never reach the mode switch.
        if (group != null && checkedId > -1) {
            if (!changeGroup) {
                // Clears any other group that holds a check; for the group that fired, finds the
                // button whose id matches and sends its mode code to the activity, first for the
                // wind check and then to switch mode.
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
                                mDeviceActivity.checkCurrentModeHasWind(entry.getValue().modeData.getMode());
                                updateModeStatus(entry.getValue().modeData.getMode());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Styles the button as a text label with its mode icon above it, no radio circle and a
     * transparent background; the id set here is the same index used as the modeMap key, which the
     * lookup in onCheckedChanged relies on.
     */
    private void setRadioButtonAttribute(RadioButton radioButton, ModeData modeData, int index) {
        radioButton.setText(modeData.getName());
        radioButton.setTextColor(mDeviceActivity.getResources().getColorStateList(R.color.timer_add_selected_color));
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
     * Picks the top icon from the mode code; codes 81 to 87 get the same icons as 01 to 07, and
     * any other code keeps the shape_01 icon set first. A null code throws NullPointerException,
     * as a switch on a null String does.
     */
    private void parseDeviceModeDrawable(String modeType, RadioButton radioButton) {
        Drawable drawable = mDeviceActivity.getDrawable(R.drawable.shape_01_select);
        switch (modeType) {
            case "01": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_01_select);
                break;
            }
            case "02": {
                // For mode 02 the icon depends on the device model: a model containing 7B200F gets
                // the shape_04 icon and others get shape_02; the 82 case does not look at the
                // model.
                if (mDeviceModel.contains("7B200F")) {
                    drawable = mDeviceActivity.getDrawable(R.drawable.shape_04_select);
                } else {
                    drawable = mDeviceActivity.getDrawable(R.drawable.shape_02_select);
                }
                break;
            }
            case "03": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_03_select);
                break;
            }
            case "04": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_04_select);
                break;
            }
            case "05": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_05_select);
                break;
            }
            case "06": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_06_select);
                break;
            }
            case "07": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_07_select);
                break;
            }
            case "81": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_01_select);
                break;
            }
            case "82": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_02_select);
                break;
            }
            case "83": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_03_select);
                break;
            }
            case "84": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_04_select);
                break;
            }
            case "85": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_05_select);
                break;
            }
            case "86": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_06_select);
                break;
            }
            case "87": {
                drawable = mDeviceActivity.getDrawable(R.drawable.shape_07_select);
                break;
            }
        }
        radioButton.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null);
    }

    @Override
    public void onBind(DiBannerAdapter.HiBannerViewHolder holder, DiBannerMo bannerMo, int position) {
        // Stored so onCheckedChanged can tell that at least one page has been bound.
        this.viewHolder = holder;
        FrameLayout flRoot = (FrameLayout) holder.findViewById(R.id.fl_root);
        RadioGroup radioGroup = new RadioGroup(mDeviceActivity);
        // Each bind appends a new group and, through addRadioButton, new buttons under fresh ids;
        // nothing from earlier binds is taken out of radioGroupList or modeMap.
        radioGroupList.add(radioGroup);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        radioGroup.setLayoutParams(params);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        flRoot.addView(radioGroup);

        // The cast expects every banner item given to this adapter to be a DeviceModeGroup; any
        // other type throws ClassCastException.
        DeviceModeGroup modeGroupMo = (DeviceModeGroup) bannerMo;
        addRadioButton(radioGroup, modeGroupMo.getModeGroup());
        if (!hasDeviceError) {
            // The listener is attached only after the buttons are added, so adding them does not
            // trigger mode switches; with an error, the buttons start disabled.
            radioGroup.setEnabled(true);
            radioGroup.setOnCheckedChangeListener(this);
        } else {
            radioGroup.setEnabled(false);
            radioGroup.setOnCheckedChangeListener(this);
        }
    }

    /**
     * Pairs a created button with the mode it stands for, so an id found in modeMap yields both
     * the button to compare and the mode code to send.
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
     * Reached only from a user check in onCheckedChanged, right after checkCurrentModeHasWind for
     * the same code.
     */
    private void updateModeStatus(String modeType) {
        mDeviceActivity.switchMode(modeType);
    }

    /**
     * Takes effect for buttons and groups created afterwards; a null argument throws
     * NullPointerException when it is unboxed.
     */
    public void setHasDeviceError(Boolean hasDeviceError) {
        this.hasDeviceError = hasDeviceError;
    }

    /**
     * Null clears every group; otherwise a code starting with 8 is mapped to its 0 form, e.g. 85
     * becomes 05 (replace changes every 8, so 88 would become 00), and each button whose mode
     * equals the result is checked.
     */
    public void updateUI(String modeStatus) {
        if (modeStatus == null) {
            for (int i = 0; i < radioGroupList.size(); i++) {
                radioGroupList.get(i).clearCheck();
            }
            return;
        }
        if (modeStatus.startsWith("8")) {
            modeStatus = modeStatus.replace("8", "0");
        }
        // With no buttons bound yet there is nothing to check.
        if (modeMap.size() <= 0) {
            return;
        }
        for (Map.Entry<Integer, ModeEntity> entry : modeMap.entrySet()) {
            if (entry.getValue().modeData.getMode().equals(modeStatus)) {
                // The button is not pressed, so once a page is bound onCheckedChanged returns at
                // its pressed check, and neither the mode switch nor the clearing of other groups
                // runs.
                entry.getValue().radioButton.setChecked(true);
            }
        }
    }
}
