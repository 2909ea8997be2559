/*
 * Builds the mode picker for a scenario timer screen as banner pages, each page holding one
 * horizontal RadioGroup of icon-and-text buttons made from a DeviceModeGroup. Button view ids come
 * from a running counter shared across all pages, and modeMap keeps each id with its button and
 * mode data. Every bound group is also kept in radioGroupList, so when the user presses a button
 * on one page, any checked button on another page is cleared. The result is a single selection
 * across the whole banner. enableRadioGroup switches every created button at once.
 */
package com.pelsavio.xfj.time;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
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

public class ScenarioModeBannerAdapter implements IBindAdapter, RadioGroup.OnCheckedChangeListener {
    private final ScenarioTimerEditActivity mDeviceActivity;
    private final String mDeviceModel;
    /**
     * Keyed by each button's view id, which is the running index, so keys run 0, 1, 2 and onward
     * across pages in bind order.
     */
    private final Map<Integer, ModeEntity> modeMap = new HashMap<>();
    /**
     * Holds every group created by onBind, in bind order; groups are never removed, so rebinding a
     * page adds another entry.
     */
    private final List<RadioGroup> radioGroupList = new ArrayList<>();
    /**
     * Only the most recently bound holder is kept here, and onCheckedChanged looks up pressed
     * buttons through it.
     */
    private DiBannerAdapter.HiBannerViewHolder viewHolder;
    /**
     * Set while another group is being cleared, so that the callback triggered by clearCheck does
     * not start a second sweep.
     */
    private boolean changeGroup = false;
    private boolean hasDeviceError = false;
    /**
     * The next view id to hand out. It only grows, so ids stay unique across all pages for the
     * adapter's lifetime.
     */
    private int index = 0;

    public ScenarioModeBannerAdapter(ScenarioTimerEditActivity deviceActivity, String deviceModel) {
        mDeviceActivity = deviceActivity;
        mDeviceModel = deviceModel;
        modeMap.clear();
        radioGroupList.clear();
    }

    /**
     * Adds one button per mode in list order, using one index each; for example, with index at 4,
     * a three-mode list gets ids 4, 5 and 6.
     */
    public void addRadioButton(RadioGroup radioGroup, List<ModeData> modeDataList) {
        for (ModeData modeData : modeDataList) {
            RadioButton radioButton = new RadioButton(mDeviceActivity);
            setRadioButtonAttribute(radioButton, modeData, index);
            radioButton.setLayoutParams(new RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.WRAP_CONTENT, RadioGroup.LayoutParams.MATCH_PARENT, 1)
            );
            radioGroup.addView(radioButton);
            modeMap.put(index, new ModeEntity(radioButton, modeData));
            index++;
            // The enabled state is set on each button because enabling or disabling the RadioGroup
            // itself does not reach its children.
            radioButton.setEnabled(!hasDeviceError);
        }
    }

    /**
     * Walks modeMap, so it reaches the buttons of every page bound so far, including buttons from
     * earlier binds of the same page.
     */
    public void enableRadioGroup(boolean enable) {
        for (Map.Entry<Integer, ModeEntity> entry : modeMap.entrySet()) {
            RadioButton radioButton = entry.getValue().radioButton;
            radioButton.setEnabled(enable);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // A checked id is acted on only when it belongs to a button that is being pressed, so
        // programmatic checks return here. The lookup goes through the last bound holder, so a
        // button on another page is not found and skips this test.
        if (viewHolder != null) {
            RadioButton radioButton = (RadioButton) viewHolder.findViewById(checkedId);
            if (radioButton != null) {
                if (!radioButton.isPressed()) {
                    return;
                }
            }
        }
        // Only one group across all banner pages may hold a checked button
        if (group != null && checkedId > -1 && changeGroup == false) {
            // Example: page 0 holds ids 0 to 3 and page 1 holds ids 4 to 7. Pressing id 5 while id
            // 2 is checked clears page 0's group. A cleared group reports -1, which the checkedId
            // > -1 test skips.
            for (RadioGroup radioGroup : radioGroupList) {
                if (group != radioGroup && radioGroup.getCheckedRadioButtonId() != -1) {
                    // The flag wraps clearCheck because that call re-enters this method for the
                    // group being cleared.
                    changeGroup = true;
                    radioGroup.clearCheck();
                    changeGroup = false;
                }
            }
        }
    }

    private void setRadioButtonAttribute(RadioButton radioButton, ModeData modeData, int index) {
        radioButton.setText(modeData.getName());
        radioButton.setTextColor(mDeviceActivity.getResources().getColorStateList(R.color.timer_add_selected_color));
        // The view id is also the modeMap key and the checkedId reported to onCheckedChanged.
        radioButton.setId(index);
        // setTextSize with a plain float uses scaled pixels, so this is 12sp.
        radioButton.setTextSize(12);
        // A transparent button drawable hides the radio circle; the mode icon is drawn above the
        // text instead, via parseDeviceModeDrawable.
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
     * Picks the top compound drawable from the mode code. The 8x codes reuse the 0x icons (81 gets
     * the 01 icon, and so on), and any unlisted code keeps the 01 icon set as the default. The
     * mode string must not be null, because switching on a null String throws
     * NullPointerException.
     */
    private void parseDeviceModeDrawable(String modeVale, RadioButton rb) {
        Drawable normal = mDeviceActivity.getDrawable(R.drawable.shape_01_select);

        switch (modeVale) {
            case "01":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_01_select);
                break;
            case "02":
                // Only this case reads mDeviceModel, and it matches the model code as a substring
                // anywhere in it.
                if (mDeviceModel.contains("7B200F")) {
                    // 7B200F models show mode 02 with the 04 icon
                    normal = mDeviceActivity.getDrawable(R.drawable.shape_04_select);

                } else {
                    normal = mDeviceActivity.getDrawable(R.drawable.shape_02_select);
                }
                break;
            case "03":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_03_select);
                break;
            case "04":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_04_select);
                break;
            case "05":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_05_select);
                break;
            case "06":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_06_select);
                break;
            case "07":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_07_select);
                break;
            case "81":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_01_select);
                break;
            case "82":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_02_select);
                break;
            case "83":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_03_select);
                break;
            case "84":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_04_select);
                break;
            case "85":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_05_select);
                break;
            case "86":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_06_select);
                break;
            case "87":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_07_select);
                break;
            case "0100":
                normal = mDeviceActivity.getDrawable(R.drawable.shape_switch_select);
                break;
            default:
                break;
        }
        // Intrinsic bounds size the icon to its own dimensions, and it goes in the top slot, above
        // the text.
        rb.setCompoundDrawablesWithIntrinsicBounds(null, normal, null, null);
    }

    @Override
    public void onBind(DiBannerAdapter.HiBannerViewHolder viewHolder, DiBannerMo bannerMo, int position) {
        // Overwritten on every bind, so only the latest page's holder is kept.
        this.viewHolder = viewHolder;
        // The page layout must contain fl_root. Each bind adds a fresh group to it, so binding the
        // same page again adds another group.
        FrameLayout frameLayout = (FrameLayout) viewHolder.findViewById(R.id.fl_root);
        RadioGroup radioGroup = new RadioGroup(mDeviceActivity);
        radioGroupList.add(radioGroup);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        radioGroup.setLayoutParams(layoutParams);
        radioGroup.setOrientation(RadioGroup.HORIZONTAL);
        frameLayout.addView(radioGroup);
        // bannerMo must be a DeviceModeGroup, or the cast throws ClassCastException.
        addRadioButton(radioGroup, ((DeviceModeGroup) bannerMo).getModeGroup());

        // With a device error the listener is never attached, so presses on that page do not clear
        // other groups.
        if (hasDeviceError == false) {
            radioGroup.setEnabled(true);
            radioGroup.setOnCheckedChangeListener(this);
        } else {
            radioGroup.setEnabled(false);
        }

    }

    /**
     * Pairs a created button with the mode it was built from, stored in modeMap under the button's
     * id.
     */
    private static class ModeEntity {
        private RadioButton radioButton;
        private ModeData modeData;

        public ModeEntity(RadioButton radioButton, ModeData modeData) {
            this.radioButton = radioButton;
            this.modeData = modeData;
        }
    }
}
