// Plain stand-in for the QQ SDK's user info type (own code): the app only declares a field of it.
package com.tencent.connect;

public class UserInfo {
}
