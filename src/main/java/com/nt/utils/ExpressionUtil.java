/*
 * Turns emoticon codes such as [f012] in text into ImageSpans whose images are found by reflection
 * as R.drawable fields of the same name, and swaps phrases for descriptions read from an XML
 * resource. The static dealExpression overloads match the codes and build the spans;
 * getExpressionString and setExpression wrap the SpannableString overload for plain text and for
 * inserting one code into an EditText. getExpressRcIds lists the drawable ids f000 to f106. The
 * instance methods share two lazily loaded parallel lists, filled together by readData from
 * R.xml.expression and used by replaceContent2Des.
 */
package com.nt.utils;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.util.Log;
import android.widget.EditText;

import com.nt.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 说明：显示表情工具类，根据text, SpannableString s, Pattern p 替换系统表情符号
 */
public class ExpressionUtil {

    /**
     * Matches a bracketed f followed by exactly three digits; the callers compile it
     * case-insensitively.
     */
    public static String pattern = "\\[f\\d{3}\\]"; // 表情转义的正则表达式

    /**
     * 替换系统表情符号，却未进行显示
     * @param context  上下文
     * @param s   使用 Android api生成的SpannableString 可被EditText.getText();返回
     *            int sta=editText.getSelectionStart(); int end=editText.getSelectionEnd();
     * @param p   匹配符正则表达式
     * @param type 0表面使用 1为属性使用
     * @throws SecurityException
     * @throws NoSuchFieldException
     * @throws NumberFormatException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static void dealExpression(Context context, SpannableString s, Pattern p, int type) throws SecurityException, NoSuchFieldException,
            NumberFormatException, IllegalArgumentException, IllegalAccessException {
        Matcher m = p.matcher(s); // 选取表情
        while (m.find()) {
            String temp = m.group(); // 匹配到的正则表达式
            // Removing the brackets turns [f012] into f012, the drawable field name; a code with
            // no such field throws NoSuchFieldException out of the method, so later matches stay
            // unspanned.
            Field field = R.drawable.class.getDeclaredField(temp.substring(1, temp.length() - 1)); // 由于注册的正则表达式是去掉[]适配的，所以保存到字符串的时候还原，也可以不去掉，看需求了
            // The static field holds the resource id, and a 0 value skips the match.
            int re = Integer.parseInt(field.get(null).toString()); // 查找成员是否是有效表情

            if (re != 0) { // 如果有效
                ImageSpan span;
                // Type 0 uses a Drawable bounded to its intrinsic size; any other type decodes a
                // Bitmap, which ImageSpan sizes on its own.
                if (type == 0) { // 做表面使用
                    Drawable drawable = context.getResources().getDrawable(re);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); // 设置显示大小
                    span = new ImageSpan(drawable);
                } else { // 做属性使用
                    Bitmap pic = BitmapFactory.decodeResource(context.getResources(), re);
                    span = new ImageSpan(pic);
                }
                int end = m.start() + temp.length();
                // SPAN_INCLUSIVE_EXCLUSIVE makes text typed at the span's start join the span,
                // while text typed at its end does not.
                s.setSpan(span, m.start(), end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE); // 设置显示为图片
            }
        }
    }

    /**
     * 替换EditText系统输入的表情字符<br>
     * 建议在layout里EditText设置android:text="" 这样初始化表情字样代号
     * @param context
     * @param e    系统表情字符所在的EditText
     * @param selectionStart
     * @param type 0表面使用 1为属性使用
     * @throws SecurityException
     * @throws NoSuchFieldException
     * @throws NumberFormatException
     * @throws IllegalArgumentException
     * @throws IllegalAccessException
     */
    public static void dealExpression(Context context, EditText e, int selectionStart, int type) throws SecurityException,
            NoSuchFieldException, NumberFormatException, IllegalArgumentException, IllegalAccessException {

        Pattern p = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
        // The matcher scans a String copy taken once, so its offsets must stay valid while the
        // Editable is edited below.
        Matcher m = p.matcher(e.getText().toString()); // 选取表情

        while (m.find()) {
            String temp = m.group(); // 匹配到的正则表达式
            Field field = R.drawable.class.getDeclaredField(temp.substring(1, temp.length() - 1)); // 由于注册的正则表达式是去掉[]适配的，所以保存到字符串的时候还原，也可以不去掉，看需求了
            int re = Integer.parseInt(field.get(null).toString()); // 查找成员是否是有效表情

            if (re != 0) { // 如果有效
                ImageSpan span;
                if (type == 0) {
                    Drawable drawable = context.getResources().getDrawable(re);
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()); // 设置显示大小
                    span = new ImageSpan(drawable);
                } else {
                    Bitmap pic = BitmapFactory.decodeResource(context.getResources(), re);
                    span = new ImageSpan(pic);
                }
                int end = m.start() + temp.length();

                // The replacement holds the same characters as the match, so the delete and insert
                // leave the length unchanged and later match offsets still line up.
                SpannableString word = new SpannableString(temp);
                word.setSpan(span, 0, temp.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                // 将原有内容删除并添加属性内容
                e.getText().delete(m.start(), end);
                e.getText().insert(m.start(), word); // 将该图片替换字符串

                // 如果表情插入点不在最后
                if (selectionStart > m.start() && selectionStart < end) {
                    // 将表情插入点移到表情后（为选择表情时准备）
                    selectionStart = end;
                }
            }
        }
        // 将表情插入点移到表情后（为选择表情时准备）
        e.setSelection(selectionStart);
    }


    /**
     * 替换系统表情符号
     * @param context 上下文
     * @param text    text要加上表情 [F01]这样的形式
     * @param type    0表面使用 1为属性使用
     * @return
     */
    public static SpannableString getExpressionString(Context context, String text, int type) {
        SpannableString spannableString = new SpannableString(text);
        Pattern sinaPatten = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE); // 通过传入的正则表达式来生成一个pattern
        try {
            // On an exception the message is logged and the string is still returned, with images
            // on the codes handled before the failing one.
            dealExpression(context, spannableString, sinaPatten, type);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }

        return spannableString;
    }


    /**
     * [F01] 如[F01]这样的形式 根据传入的String加上使[F01]形式的加上表情
     * @param context
     * @param et       字符串，表情将设置在该字符串中
     * @param facetext 此时facetext为 如[F01]这样的形式
     * @param index    此时index表示[F01]这样形式在字符中的开始位置
     */
    public static void setExpression(Context context, EditText et, String facetext, int index) {
        SpannableString spannableString = new SpannableString(facetext);
        // 设置表情写入编辑框
        Pattern sinaPatten = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE); // 通过传入的正则表达式来生成一个pattern
        try {
            // Always uses type 0, so the inserted code shows as a Drawable span.
            dealExpression(context, spannableString, sinaPatten, 0);
        } catch (Exception e) {
            Log.e("dealExpression", e.getMessage());
        }

        // Inserts at index and puts the cursor right after the inserted text, e.g. index 3 with
        // [f005] sets the selection to 9.
        et.getText().insert(index, spannableString);
        et.setSelection(index + spannableString.length());

    }



    //=====================================================获取一些其他的=========================================================//



    /**
     * 获取表情图片资源ID,是107个
     * @return
     */
    public static int[] getExpressRcIds() {
        int[] expressids = new int[107]; // 107个表情
        for (int i = 0; i < expressids.length; i++) {
            String str = "f";
            try {
            	  // Pads i to three digits to form the field name: 7 gives f007, 42 gives f042 and
            	  // 106 gives f106.
            	  if (i < 10) {
                      str = "f" + "00" + i;
                  } else if (i < 100) {
                      str = "f" + "0" + i;
                  } else {
                      str = "f" + i;
                  }
                  
                Field field = R.drawable.class.getDeclaredField(str);
                // A name with no drawable field is printed and leaves that slot at the array
                // default 0, so 0 marks a missing image.
                expressids[i] = Integer.parseInt(field.get(null).toString());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
        return expressids;
    }


    /**
     * Parallel lists read from R.xml.expression, the text of each key tag and of each string tag,
     * paired by position so index i of one belongs to index i of the other.
     */
    private ArrayList<String> expressionContents, expressionDes;

    /**
     * Loads only when the list is null or empty; readData refills both lists at once.
     */
    private void readContentList(Context context) {
        if (expressionContents == null || expressionContents.size() == 0) {
            readData(context);
        }
    }

    private void readDesList(Context context) {
        if (expressionDes == null || expressionDes.size() == 0) {
            readData(context);
        }
    }

    /**
     * Returns, in list order, the index of every key that occurs anywhere in des.
     */
    private ArrayList<Integer> containExpressionIndex(Context context, String des) {
        ArrayList<Integer> indexGroup = new ArrayList<Integer>();
        readContentList(context);
        for (int i = 0; i < expressionContents.size(); i++) {
            if (des.contains(expressionContents.get(i))) {
                indexGroup.add(i);
            }
        }
        return indexGroup;
    }

    /**
     * Only keys found in the original des are replaced, each by the string at the same index, in
     * list order; String.replace changes every occurrence of a key.
     */
    public String replaceContent2Des(Context context, String des) {
        ArrayList<Integer> indexGroup = containExpressionIndex(context, des);
        readDesList(context);
        for (int i = 0; i < indexGroup.size(); i++) {
            int index = indexGroup.get(i);
            des = des.replace(expressionContents.get(index), expressionDes.get(index));
        }
        return des;
    }


    private void readData(Context context) {

        try {
            // 打开xml资源文件
            XmlResourceParser xrp = context.getResources().getXml(R.xml.expression);

            int eventType = xrp.getEventType();

            while (eventType != XmlResourceParser.END_DOCUMENT) {

                switch (eventType) {

                    case XmlResourceParser.START_DOCUMENT:
                        // START_DOCUMENT creates fresh lists, so a reload discards the earlier
                        // contents instead of appending to them.
                        expressionContents = new ArrayList<String>();
                        expressionDes = new ArrayList<String>();
                        break;

                    case XmlResourceParser.START_TAG:
                        // nextText returns the element's text and leaves the parser on its end
                        // tag, so the following next moves to the next element.
                        if ("key".equals(xrp.getName())) {
                            expressionContents.add(xrp.nextText());
                        } else if ("string".equals(xrp.getName())) {
                            expressionDes.add(xrp.nextText());
                        }
                        break;

                }
                // 进入下一个元素并触发相应事件
                eventType = xrp.next();

            }

        } catch (Exception ex) {
            // A parse error is printed, and the lists keep whatever was read before it.
            ex.printStackTrace();
        }

    }


}
