// Stand-in for the host platform's BindingContext: the data a control binds to; charts bind to none.
package kd.bos.form;

public class BindingContext {
}
