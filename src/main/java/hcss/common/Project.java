package hcss.common;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A project of the repository, read from its descriptor project.xml.
 */
public class Project {

    /**
     * An item of a module: archive, test, doc or source, as named in the descriptor.
     */
    public static class Item {
        public final String kind;
        public final Installation.Dist dist;
        public final String path;

        Item( Element e ) {
            kind = e.getNodeName();
            dist = e.hasAttribute( "dist" ) ? Installation.Dist.valueOf( e.getAttribute( "dist" ).toUpperCase() ) : null;
            path = e.getAttribute( "path" );
        }
    }

    /**
     * A module of a project.
     */
    public static class Module {
        public final String name;
        public final List<Item> items = new ArrayList<Item>();

        Module( Element e ) {
            name = e.getAttribute( "name" );
            for ( Element i : Util.elements( e ) ) {
                items.add( new Item( i ) );
            }
        }
    }

    private final Repository _repository;
    private final String _name;
    private final String _java;
    private final String _track;
    private final String _version;
    private final List<Module> _modules = new ArrayList<Module>();
    private final List<Project> _projects = new ArrayList<Project>();

    /**
     * @param repository where the items are.
     * @param track      track of the descriptor.
     * @param version    version of the descriptor.
     * @param e          the project element of the descriptor.
     */
    public Project( Repository repository, String track, String version, Element e ) {
        _repository = repository;
        _name = e.getAttribute( "name" );
        _java = e.getAttribute( "java" );
        _track = track;
        _version = version;
        for ( Element c : Util.elements( e ) ) {
            if ( c.getNodeName().equals( "module" ) ) {
                _modules.add( new Module( c ) );
            } else if ( c.getNodeName().equals( "project" ) ) {
                _projects.add( new Project( repository, track, version, c ) );
            }
        }
    }

    public Repository getRepository() {
        return _repository;
    }

    public String getName() {
        return _name;
    }

    public String getTrack() {
        return _track;
    }

    public String getVersion() {
        return _version;
    }

    /**
     * @return the java version the project needs.
     */
    public Version getJavaVersion() {
        return Version.parse( _java );
    }

    public List<Module> getModules() {
        return _modules;
    }

    /**
     * @return the sub-projects.
     */
    public List<Project> getProjects() {
        return _projects;
    }
}
