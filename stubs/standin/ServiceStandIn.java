/*
 * Stand-in for the three outside services that the app calls and that no machine here reaches: the
 * recognition service (MainActivity.startDetect), the picture search (OcrResultActivity and
 * SearchActivity) and the remote config (RemoteManager), served on a free port of 127.0.0.1.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.*;
import java.math.BigInteger;
import java.net.*;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.*;

import javax.imageio.ImageIO;

public class ServiceStandIn {
    public static final String OCR_PATH = "/fcgi-bin/vision/vision_imgidentify", SEARCH_PATH = "/pics", CONFIG_PATH = "/config";
    /** The key that signs a recognition request: the one the app holds. */
    private static final String APP_KEY = "YOUR_APP_KEY";

    /** Upper hue bounds in degrees, each with the flower named for a mean colour below it. */
    private static final int[] HUES = {20, 45, 70, 160, 260, 300, 330, 361};
    private static final String[] FLOWERS = {"玫瑰", "郁金香", "向日葵", "绿菊", "绣球花", "薰衣草", "桃花", "玫瑰"};

    private final HttpServer server;

    /** Starts serving; inReview is the flag that the remote config answers. */
    public ServiceStandIn(boolean inReview) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(OCR_PATH, this::recognise);
        server.createContext(SEARCH_PATH, this::search);
        server.createContext("/img", this::picture);
        server.createContext(CONFIG_PATH, e -> reply(e, ("{\"inReview\":" + inReview + "}").getBytes()));
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** Checks the sign as the app makes it, then names the flower by the picture's mean colour. */
    private void recognise(HttpExchange e) throws IOException {
        Map<String, String> form = params(new String(e.getRequestBody().readAllBytes(), "UTF-8"));
        String image = form.get("image");
        String signBase = "app_id=" + form.get("app_id") + "&image=" + URLEncoder.encode(image, "UTF-8")
                + "&nonce_str=" + form.get("nonce_str") + "&scene=" + form.get("scene")
                + "&time_stamp=" + form.get("time_stamp") + "&app_key=" + APP_KEY;
        String sign;
        try {
            sign = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signBase.getBytes("UTF-8"))));
        } catch (GeneralSecurityException ex) {
            throw new IOException(ex);
        }
        if (!sign.equals(form.get("sign"))) {
            reply(e, "{\"ret\":16389,\"msg\":\"sign invalid\"}".getBytes());
            return;
        }
        BufferedImage img = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image)));
        long r = 0, g = 0, b = 0, n = (long) img.getWidth() * img.getHeight();
        for (int y = 0; y < img.getHeight(); y++) {
            for (int x = 0; x < img.getWidth(); x++) {
                int rgb = img.getRGB(x, y);
                r += (rgb >> 16) & 0xff;
                g += (rgb >> 8) & 0xff;
                b += rgb & 0xff;
            }
        }
        float[] hsb = Color.RGBtoHSB((int) (r / n), (int) (g / n), (int) (b / n), null);
        String tag = "";
        if (hsb[1] >= 0.2f && hsb[2] >= 0.2f) { // a grey or dark picture gets no tag
            int i = 0;
            while (hsb[0] * 360 >= HUES[i]) {
                i++;
            }
            tag = "{\"label_name\":\"" + FLOWERS[i] + "\"}";
        }
        reply(e, ("{\"ret\":0,\"msg\":\"ok\",\"data\":{\"tag_list\":[" + tag + "]}}").getBytes("UTF-8"));
    }

    /** A few pictures for the query's name, one solid colour each, served by /img. */
    private void search(HttpExchange e) throws IOException {
        String name = params(e.getRequestURI().getRawQuery()).get("query");
        StringJoiner items = new StringJoiner(",", "{\"items\":[", "]}");
        for (int i = 0; i < 4; i++) {
            String img = url("/img?c=" + ((name + i).hashCode() * 0x9E3779B1 & 0xffffff));
            items.add("{\"thumbUrl\":\"" + img + "&s=64\",\"pic_url\":\"" + img + "&s=480\"}");
        }
        reply(e, items.toString().getBytes("GB2312"));
    }

    private void picture(HttpExchange e) throws IOException {
        Map<String, String> q = params(e.getRequestURI().getRawQuery());
        int size = Integer.parseInt(q.get("s"));
        BufferedImage img = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        Graphics g = img.getGraphics();
        g.setColor(new Color(Integer.parseInt(q.get("c"))));
        g.fillRect(0, 0, size, size);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        reply(e, png.toByteArray());
    }

    private static Map<String, String> params(String text) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : String.valueOf(text).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                map.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return map;
    }

    private static void reply(HttpExchange e, byte[] body) throws IOException {
        e.sendResponseHeaders(200, body.length);
        try (OutputStream out = e.getResponseBody()) {
            out.write(body);
        }
    }
}
