/*
 * Splits HTML content into an ordered sequence of text and image items. Items are appended to the
 * caller's list, which is never cleared. Null or empty content adds nothing.
 */
package com.nt.utils;

import android.text.Html;
import android.text.TextUtils;

import com.nt.bean.MixtureText;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 图文消息拆分：<img src="..">为图片项（type 1，内容为地址），其余为文字项（type 0）
 */
public class MixtureTextUtil {

    /**
     * Group 1 captures the src value inside single or double quotes; img tags without a quoted src
     * stay in the surrounding text.
     */
    private static final Pattern IMG = Pattern.compile("<img[^>]*?src\\s*=\\s*[\"']([^\"']+)[\"'][^>]*>", Pattern.CASE_INSENSITIVE);

    public static void getRichTextList(String content, ArrayList<MixtureText> list) {
        if (TextUtils.isEmpty(content))
            return;
        Matcher m = IMG.matcher(content);
        int start = 0;
        while (m.find()) {
            // Each stretch of text before an image is added first, so order is kept. For example,
            // "a<img src='x.png'>b" yields text "a", image "x.png", then text "b".
            addText(content.substring(start, m.start()), list);
            MixtureText image = new MixtureText();
            image.setType(1);
            image.setContent(m.group(1));
            list.add(image);
            start = m.end();
        }
        addText(content.substring(start), list);
    }

    private static void addText(String html, ArrayList<MixtureText> list) {
        // fromHtml strips markup and decodes entities. Whitespace-only segments are skipped, so
        // adjacent images produce no empty text items.
        String text = Html.fromHtml(html).toString().trim();
        if (text.length() == 0)
            return;
        MixtureText item = new MixtureText();
        item.setType(0);
        item.setContent(text);
        list.add(item);
    }
}
