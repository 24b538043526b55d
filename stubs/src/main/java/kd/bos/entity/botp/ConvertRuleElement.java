// Stand-in for the platform, written from this project's calls.
package kd.bos.entity.botp;

public class ConvertRuleElement {
    private final LinkEntityPolicy linkEntityPolicy = new LinkEntityPolicy();

    public LinkEntityPolicy getLinkEntityPolicy() {
        return linkEntityPolicy;
    }
}
