// Stand-in for the host platform's AfterOperationArgs: the arguments of an op plug-in event (none here).
package kd.bos.entity.plugin.args;

public class AfterOperationArgs {
}
