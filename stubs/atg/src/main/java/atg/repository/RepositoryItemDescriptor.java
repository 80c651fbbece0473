// ATG platform stand-in: the description of one kind of repository item.
package atg.repository;

public interface RepositoryItemDescriptor {
  String getItemDescriptorName();
}
