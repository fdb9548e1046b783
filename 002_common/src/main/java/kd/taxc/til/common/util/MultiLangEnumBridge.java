package kd.taxc.til.common.util;

import kd.bos.dataentity.resource.ResManager;

/**
 * Multi-language text of an enum constant: the text, its resource key and the resource bundle.
 */
public class MultiLangEnumBridge {

    private final String description;

    private final String resourceID;

    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return ResManager.loadKDString(description, resourceID, systemType);
    }
}
