/*
 * Highlights a flex panel by pushing border-style metadata to the client and records the selected
 * panel's key in the page cache, so a later call can clear that panel's border with cancelSelect.
 */
package kd.taxc.til.formplugin.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 控件样式管理工具类
 */
public class SelectStyleUtil {
    public static final String SELECTED_FLEX_KEY = "selectedflexkey";

    public static final void cancelSelect(String oldselectflexkey,IFormView formView) {
        changeStyle("1px_solid_#d9d9d9",oldselectflexkey,formView);
    }

    public static final void changeStyle(String linestyle,String flexKey,IFormView formView) {
        // The metadata nests as {s: {b: {b: style}}} and is sent for the single control named by
        // flexKey.
        Map<String, Object> metadata = new HashMap(8);
        Map<String, Object> style = new HashMap();
        Map<String, Object> border = new HashMap();
        border.put("b", linestyle);
        style.put("b",border);
        metadata.put("s",style);
        formView.updateControlMetadata(flexKey, metadata);
    }

    public static final void select(String key, IFormView formView) {
        changeStyle("2px_solid_#5582F3",key,formView);
        // Only select writes the cache key; cancelSelect restores the grey border but leaves the
        // key in place.
        formView.getPageCache().put(SELECTED_FLEX_KEY, key);
    }
}
