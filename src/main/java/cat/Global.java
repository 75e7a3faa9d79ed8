package cat;

/**
 * Program-wide state. b_02000000_login is written only by the HSM login in CAT.
 */
public class Global
{
	static boolean b_02000000_login = false;
}
