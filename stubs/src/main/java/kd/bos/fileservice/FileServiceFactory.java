// Stand-in for the host platform's FileServiceFactory: the file service of attachments.
package kd.bos.fileservice;

public class FileServiceFactory {
	private FileServiceFactory() {
	}

	public static FileService getAttachmentFileService() {
		return new FileService();
	}
}
