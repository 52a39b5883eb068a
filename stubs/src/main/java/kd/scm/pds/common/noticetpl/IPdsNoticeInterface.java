// Stand-in for the vendor SCM library's IPdsNoticeInterface: a plug-in that renders a notice template.
package kd.scm.pds.common.noticetpl;

public interface IPdsNoticeInterface {
	/** The template's text with its placeholders filled from the context's bill. */
	String decorateContent(PdsNoticeTplContext context);
}
