/*
 * Data holder for the logged-in user, with public fields and getters for some of them. It includes
 * a list of roles (id, name, enname), one driver record (id, name, phone, ID card) and a list of
 * vehicles, each of which may be null when the response omits it.
 */
package carinfo.cjspd.com.carinfo.bean;

import java.util.List;

/**
 * 登录用户(登录接口返回的 sysUser)
 */
public class UserEntity {

	public String id;
	public String loginName;
	public String name;
	public String mobile;
	public String email;
	public List<Roles> roles;
	public Driver driver;
	public List<SysVehicle> vehicles;

	public String getId() {
		return id;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getMobile() {
		return mobile;
	}

	public List<Roles> getRoles() {
		return roles;
	}

	public Driver getDriver() {
		return driver;
	}

	public List<SysVehicle> getVehicles() {
		return vehicles;
	}

	// 角色
	public static class Roles {
		public String id;
		public String name;
		public String enname;

		public String getEnname() {
			return enname;
		}
	}

	// 司机信息
	public static class Driver {
		public String id;
		public String driverName;
		public String driverTel;
		public String driverIdcard;

		public String getDriverTel() {
			return driverTel;
		}

		public String getDriverIdcard() {
			return driverIdcard;
		}
	}
}
