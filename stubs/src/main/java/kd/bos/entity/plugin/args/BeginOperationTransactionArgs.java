// Stand-in for the host platform's BeginOperationTransactionArgs: the arguments of an op plug-in event (none here).
package kd.bos.entity.plugin.args;

public class BeginOperationTransactionArgs {
}
