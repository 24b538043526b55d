// Stand-in for the platform, written from this project's calls.
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field {
}
