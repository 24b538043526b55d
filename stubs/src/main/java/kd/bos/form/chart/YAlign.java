// Stand-in for the platform, written from this project's calls.
package kd.bos.form.chart;

public enum YAlign {
    top
}
