// Stand-in for the host platform's TreeNode: a node of a tree view, under its parent node.
package kd.bos.entity.tree;

public class TreeNode {
	private final String id;

	public TreeNode(String parentid, String id, String text) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
