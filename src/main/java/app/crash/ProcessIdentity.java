/*
 * Holds a version, build number and process name as one value, with equality, hashing and a
 * readable form over all three fields. Two instances are equal only when each field matches, a
 * null matching a null.
 */
package app.crash;

import java.util.Objects;

public final class ProcessIdentity {
    public final String buildNumber;
    public final String processName;
    public final String version;

    public ProcessIdentity(String version, String buildNumber, String processName) {
        this.version = version;
        this.buildNumber = buildNumber;
        this.processName = processName;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ProcessIdentity)) {
            return false;
        }
        ProcessIdentity processIdentity = (ProcessIdentity) obj;
        if (!Objects.equals(this.version, processIdentity.version)) {
            return false;
        }
        if (!Objects.equals(this.buildNumber, processIdentity.buildNumber)) {
            return false;
        }
        return Objects.equals(this.processName, processIdentity.processName);
    }

    @Override
    public final int hashCode() {
        // Hash is (version*31 + buildNumber)*31 + processName, with a null processName counting as
        // 0; version and buildNumber must be non-null here, or hashCode throws
        // NullPointerException.
        int hash = (this.version.hashCode() * 31 + this.buildNumber.hashCode()) * 31;
        String str = this.processName;
        return hash + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder("ProcessIdentity(version=");
        sb.append(this.version);
        sb.append(", buildNumber=");
        sb.append(this.buildNumber);
        sb.append(", processName=");
        sb.append(this.processName);
        sb.append(")");
        // For example: ProcessIdentity(version=1.0, buildNumber=7, processName=null).
        return sb.toString();
    }
}
