// Stand-in for citypickerview, which is not served here: only what this app uses.
package com.lljjcoder.style.cityjd;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lljjcoder.Interface.OnCityItemClickListener;
import com.lljjcoder.bean.CityBean;
import com.lljjcoder.bean.DistrictBean;
import com.lljjcoder.bean.ProvinceBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks province, city and (with PRO_CITY_DIS) district in a dialog, one list per step, from a
 * small built-in table. Back or "取消" at any step cancels.
 */
public class JDCityPicker {
    /** Rows of province, city, then that city's districts. */
    private static final String[][] TABLE = {
            {"北京市", "北京市", "东城区", "西城区", "朝阳区", "海淀区"},
            {"上海市", "上海市", "黄浦区", "徐汇区", "浦东新区"},
            {"广东省", "广州市", "天河区", "越秀区", "海珠区"},
            {"广东省", "深圳市", "福田区", "南山区", "宝安区"},
            {"浙江省", "杭州市", "西湖区", "上城区", "滨江区"},
            {"浙江省", "宁波市", "海曙区", "鄞州区"},
    };

    private Context context;
    private JDCityConfig config = new JDCityConfig.Builder().build();
    private OnCityItemClickListener listener;

    public void init(Context context) {
        this.context = context;
    }

    public void setConfig(JDCityConfig config) {
        this.config = config;
    }

    public void setOnCityItemClickListener(OnCityItemClickListener listener) {
        this.listener = listener;
    }

    public void showCityPicker() {
        final List<String> provinces = new ArrayList<>();
        for (String[] row : TABLE) {
            if (!provinces.contains(row[0])) {
                provinces.add(row[0]);
            }
        }
        step("选择省份", provinces, new Picked() {
            @Override
            public void on(final String province) {
                final List<String> cities = new ArrayList<>();
                for (String[] row : TABLE) {
                    if (row[0].equals(province)) {
                        cities.add(row[1]);
                    }
                }
                step("选择城市", cities, new Picked() {
                    @Override
                    public void on(final String city) {
                        if (config.getShowType() != JDCityConfig.ShowType.PRO_CITY_DIS) {
                            done(province, city, "");
                            return;
                        }
                        List<String> districts = new ArrayList<>();
                        for (String[] row : TABLE) {
                            if (row[0].equals(province) && row[1].equals(city)) {
                                for (int i = 2; i < row.length; i++) {
                                    districts.add(row[i]);
                                }
                            }
                        }
                        step("选择区县", districts, new Picked() {
                            @Override
                            public void on(String district) {
                                done(province, city, district);
                            }
                        });
                    }
                });
            }
        });
    }

    private interface Picked {
        void on(String name);
    }

    private void done(String province, String city, String district) {
        if (listener != null) {
            listener.onSelected(new ProvinceBean(province), new CityBean(city), new DistrictBean(district));
        }
    }

    private void cancel() {
        if (listener != null) {
            listener.onCancel();
        }
    }

    /**
     * Each level opens its own AlertDialog from the previous list's click, while the library's
     * JDCityPicker shows a single popup with a tab per level.
     */
    private void step(String title, final List<String> names, final Picked picked) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        picked.on(names.get(which));
                    }
                })
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        cancel();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel();
                    }
                })
                .show();
    }
}
