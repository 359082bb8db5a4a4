package draberel;

/*
 * The outcome that an ErrorEvent carries; nothing reads a member of it.
 */
public class Result
{

}
