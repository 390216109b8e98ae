package com.baidu.mobads.action.device;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.text.TextUtils;

// 剪切板工具类
public class ClipboardHelper {
    /**
     * Scans the items of the primary clip until one holds the id, and stores it. putString ignores empty
     * values, so when nothing matches, the value stored earlier stays in place.
     */
    public static void checkClipboard(Context context) {
        String baiduId = "";
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            boolean hasClip = clipboard.hasPrimaryClip();
            ClipData clipData = clipboard.getPrimaryClip();
            if (hasClip && clipData != null) {
                // The loop stops at the first item that holds the id, so a later item with other
                // HTML or text can't replace it with "".
                for (int index = 0; index < clipData.getItemCount() && TextUtils.isEmpty(baiduId); index++) {
                    ClipData.Item item = clipData.getItemAt(index);

                    // 获取 HTML 格式的剪切板内容
                    String htmlText = item.getHtmlText();
                    if (!TextUtils.isEmpty(htmlText)) {
                        baiduId = extractPayload(htmlText);
                    }

                    // HTML 中未取到时使用纯文本内容
                    if (TextUtils.isEmpty(baiduId)) {
                        CharSequence text = item.getText();
                        if (!TextUtils.isEmpty(text)) {
                            baiduId = extractPayload(text.toString());
                        }
                    }
                }
            }
        }

        PrefStore.setBaiduId(context, baiduId);
    }

    // 取前缀之后的内容，截止到第一个 "、<、/ 或空格
    private static String extractPayload(String rawText) {
        // Example: "xx" + prefix + "ab12\"/> tail" gives "ab12", because the earliest of the four
        // stop characters wins. Only the first occurrence of the prefix is used.
        String prefix = "QcvMF1_";
        if (!rawText.contains(prefix)) return "";

        String payload = rawText.substring(rawText.indexOf(prefix) + prefix.length());
        if (TextUtils.isEmpty(payload)) return "";

        int endIndex = -1;

        int quoteIndex = payload.indexOf("\"");
        if (quoteIndex != -1) {
            endIndex = quoteIndex;
        }

        int ltIndex = payload.indexOf("<");
        if (ltIndex != -1 && (endIndex == -1 || ltIndex < endIndex)) {
            endIndex = ltIndex;
        }

        int slashIndex = payload.indexOf("/");
        if (slashIndex != -1 && (endIndex == -1 || slashIndex < endIndex)) {
            endIndex = slashIndex;
        }

        int spaceIndex = payload.indexOf(" ");
        if (spaceIndex != -1 && (endIndex == -1 || spaceIndex < endIndex)) {
            endIndex = spaceIndex;
        }

        if (endIndex != -1) {
            payload = payload.substring(0, endIndex);
        }

        // 超过128个字符截断
        if (payload.length() > 128) {
            payload = payload.substring(0, 128);
        }
        return payload;
    }
}
