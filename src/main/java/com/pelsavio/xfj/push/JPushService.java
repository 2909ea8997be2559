/*
 * An empty subclass of the push SDK's JCommonService that adds no behaviour of its own.
 */
package com.pelsavio.xfj.push;

import cn.jpush.android.service.JCommonService;

public class JPushService extends JCommonService {
}
