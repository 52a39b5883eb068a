// Stand-in for the host platform's TreeNode: a node of a tree view, under its parent node.
package kd.bos.entity.tree;

public class TreeNode {
	private final String parentid;
	private final String id;
	private final String text;

	public TreeNode(String parentid, String id, String text) {
		this.parentid = parentid;
		this.id = id;
		this.text = text;
	}

	public String getParentid() {
		return parentid;
	}

	public String getId() {
		return id;
	}

	public String getText() {
		return text;
	}
}
