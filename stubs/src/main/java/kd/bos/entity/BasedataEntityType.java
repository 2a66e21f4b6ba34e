// Stand-in for the form platform's BasedataEntityType: the metadata of a base data form.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
    public BasedataEntityType(String name) {
        super(name);
    }
}
