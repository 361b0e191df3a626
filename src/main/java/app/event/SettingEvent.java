/*
 * Driver-scoped "setting" event recording the name and value of one setting and the integer of its
 * conformance source.
 */
package app.event;

import json.JsonException;
import app.messages.ConformanceLevel;

class SettingEvent extends BaseEvent {
    SettingEvent() {
        super("setting");
    }

    void setSetting(ConformanceLevel source, String settingName,
                    String settingValue) throws JsonException {
        // "cnd" here carries the source level, not a permission or cause code.
        getPayload().putInt("cnd", source.getValue());
        getPayload().put("usn", settingName);
        getPayload().put("usv", settingValue);
    }
}
