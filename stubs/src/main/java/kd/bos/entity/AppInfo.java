// Stand-in for the platform, written from this project's calls.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/** An app as the metadata service describes it (JSON): id, number, name and its cloud. */
public class AppInfo {
    private String id;
    private String number;
    private LocaleString name;
    private String cloudId;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }
}
