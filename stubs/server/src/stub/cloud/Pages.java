/*
 * Stand-in for the maker's cloud server (which commands the real devices), kept in memory.
 * The plain web pages the app config hands out (about, help, agreement, privacy, rules, room),
 * the models' provisioning guide,
 * the hard-coded help pages (/app/help_*.html), the app download page, device icons (small PNGs
 * drawn here) and manuals (a one-page PDF made here).
 */
package stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.imageio.ImageIO;

final class Pages {
    static final Map<String, String[]> TEXT = Map.ofEntries(
        Map.entry("privacy", new String[]{"隐私政策", "我们只收集为提供设备控制服务所必需的信息：手机号、设备信息和使用记录。"}),
        Map.entry("agreement", new String[]{"用户协议", "使用本应用即表示您同意遵守本协议的全部条款。"}),
        Map.entry("about", new String[]{"关于我们", "本应用用于连接和控制新风机、净化器、消毒机和空调。"}),
        Map.entry("help", new String[]{"帮助中心", "常见问题：设备离线请检查网络；配网失败请重置设备后重试。"}),
        Map.entry("help_network", new String[]{"网络问题", "请确认路由器为2.4GHz网络，并靠近设备重新配网。"}),
        Map.entry("help_device", new String[]{"设备问题", "设备无法开机请检查电源；滤网到期请及时更换。"}),
        Map.entry("help_error", new String[]{"故障代码", "E1 电机故障；E2 传感器故障；E3 通讯故障。"}),
        Map.entry("school", new String[]{"使用教程", "添加设备：首页右上角点击加号，按提示完成配网。"}),
        Map.entry("device_use", new String[]{"设备使用问题", "长按电源键5秒可重置设备。"}),
        Map.entry("room", new String[]{"房间设置说明", "填写房间面积和层高，用于计算换气次数。"}),
        Map.entry("volume_rule", new String[]{"新风量计算规则", "新风量 = 风量档位对应风量 × 运行时长。"}),
        Map.entry("clean_volume_rule", new String[]{"净化量计算规则", "净化量 = 洁净空气量 × 运行时长。"}),
        Map.entry("mesh", new String[]{"滤网说明", "滤网寿命到期后请更换并在应用中复位。"}),
        Map.entry("guide", new String[]{"配网引导", "长按设备电源键5秒，指示灯闪烁后进入配网模式。"}),
        Map.entry("instructions", new String[]{"使用说明", "请按说明书安装和使用设备。"}),
        Map.entry("download", new String[]{"下载最新版本", "请在应用商店更新到最新版本。"}));

    static boolean serve(CloudServer s, HttpExchange ex, String path) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        if (path.endsWith(".png")) {
            CloudServer.write(ex, 200, "image/png", icon(name), null);
            return true;
        }
        if (path.endsWith(".pdf") || path.contains("/pdf/")) {
            CloudServer.write(ex, 200, "application/pdf", pdf(name.replace(".pdf", "")), null);
            return true;
        }
        String key = name.replace(".html", "");
        String[] t = TEXT.get(key);
        if (t == null) return false;
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
            + "<title>" + t[0] + "</title></head><body><h1>" + t[0] + "</h1><p>" + t[1] + "</p></body></html>";
        CloudServer.write(ex, 200, "text/html;charset=UTF-8", html, null);
        return true;
    }

    static byte[] icon(String name) throws IOException {
        BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x00B9D7 ^ (name.hashCode() & 0x3F3F3F)));
        g.fillRoundRect(8, 8, 80, 80, 24, 24);
        g.setColor(Color.WHITE);
        g.fillOval(30, 30, 36, 36);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** A one-page PDF with the name as its text. */
    static byte[] pdf(String title) {
        String text = "Manual " + title.replaceAll("[^A-Za-z0-9 .-]", "");
        String stream = "BT /F1 18 Tf 72 720 Td (" + text + ") Tj ET";
        String[] objs = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        int[] off = new int[objs.length];
        for (int i = 0; i < objs.length; i++) {
            off[i] = b.length();
            b.append(i + 1).append(" 0 obj\n").append(objs[i]).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objs.length + 1).append("\n0000000000 65535 f \n");
        for (int o : off) b.append(String.format("%010d 00000 n \n", o));
        b.append("trailer\n<< /Size ").append(objs.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
