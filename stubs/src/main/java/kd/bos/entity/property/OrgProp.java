// Stand-in for the host platform's OrgProp: a basedata property over bos_org.
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
	public OrgProp(String name) {
		super(name, "bos_org");
	}
}
