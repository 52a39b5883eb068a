// Stand-in for the host platform's TreeView: a tree of nodes on a form (metadata control type "treeview"). The user
// clicks a node (the driver plays this through click); its listeners are told.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;

public class TreeView extends Control {
	private final List<TreeNode> nodes = new ArrayList<>();
	private final List<TreeNodeClickListener> listeners = new ArrayList<>();

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		listeners.add(listener);
	}

	public void deleteAllNodes() {
		nodes.clear();
	}

	public void addNode(TreeNode node) {
		nodes.add(node);
	}

	public void addNodes(List<TreeNode> nodes) {
		this.nodes.addAll(nodes);
	}

	public void focusNode(TreeNode node) {
	}

	public void expand(String nodeId) {
	}

	/** The nodes shown. */
	public List<TreeNode> nodes() {
		return nodes;
	}

	/** The user clicks a node. */
	public void click(String nodeId) {
		TreeNodeEvent event = new TreeNodeEvent(this, nodeId);
		listeners.forEach(l -> l.treeNodeClick(event));
	}
}
