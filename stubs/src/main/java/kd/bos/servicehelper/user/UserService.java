// Stand-in for the host platform's UserService: the user service handed to permission filters; the current user is
// the request context's.
package kd.bos.servicehelper.user;

public class UserService {
}
