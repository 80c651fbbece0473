// ATG platform stand-in: a repository failure.
package atg.repository;

public class RepositoryException extends Exception {
  public RepositoryException(String pMessage) {
    super(pMessage);
  }

  public RepositoryException(String pMessage, Throwable pCause) {
    super(pMessage, pCause);
  }
}
