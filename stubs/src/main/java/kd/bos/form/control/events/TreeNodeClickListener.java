// Stand-in for the host platform's TreeNodeClickListener: told of clicks on tree nodes.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {
	default void treeNodeClick(TreeNodeEvent evt) {
	}
}
