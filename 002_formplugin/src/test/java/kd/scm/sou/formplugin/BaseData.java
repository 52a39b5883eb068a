package kd.scm.sou.formplugin;

/** Ids of records of the base data set that the tests use. */
public final class BaseData {
	public static final long S1 = 2000000000111L;
	public static final long S2 = 2000000000112L;
	public static final long S3 = 2000000000113L;
	public static final long CNY = 2000000000011L;

	private BaseData() {
	}
}
