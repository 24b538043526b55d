// Stand-in for the platform, written from this project's calls.
package kd.bos.form;

public enum ShowType {
    Modal, InContainer, MainNewTabPage
}
