// Stand-in for the host platform's AbstractMobFormPlugin: a plug-in of a mobile form; the runtime raises the same
// events as on any form.
package kd.bos.form.plugin;

public abstract class AbstractMobFormPlugin extends AbstractFormPlugin {
}
