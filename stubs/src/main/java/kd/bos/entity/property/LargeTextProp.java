// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.property;

public class LargeTextProp extends TextProp {
}
