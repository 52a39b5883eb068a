// Stand-in for the host platform's JobType: how a job runs (a realtime job runs at once, for the user who started it).
package kd.bos.schedule.api;

public enum JobType {
	REALTIME
}
