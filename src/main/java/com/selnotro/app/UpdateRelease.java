/*
 * Parses a release description from JSON and checks the package, build, version, file name, hash
 * and size. It returns the release only when its build is higher than the installed one and
 * returns null otherwise. Any malformed field throws, so a caller never gets a partly checked
 * release.
 */
package com.selnotro.app;

import org.json.JSONObject;

final class UpdateRelease {
    final int build;
    final String version;
    final String sha256;
    final long size;

    private UpdateRelease(int build, String version, String sha256, long size) {
        this.build = build;
        this.version = version;
        this.sha256 = sha256;
        this.size = size;
    }

    static UpdateRelease newer(String body, String packageName, int installed) throws Exception {
        JSONObject release = new JSONObject(body);
        if (!packageName.equals(release.getString("package")))
            throw new IllegalArgumentException("Release belongs to another app");
        Object rawBuild = release.get("build");
        // Only integral JSON numbers pass. Values like 5.0 or "5" are rejected.
        if (!(rawBuild instanceof Integer || rawBuild instanceof Long))
            throw new IllegalArgumentException("Invalid build number");
        long build = ((Number)rawBuild).longValue();
        String version = release.getString("version");
        if (build < 1 || build > Integer.MAX_VALUE || !version.matches("[0-9]{1,3}(\\.[0-9]{1,3}){1,3}"))
            throw new IllegalArgumentException("Invalid release version");
        // The file name must embed the exact version, and the hash must be 64 lowercase hex
        // digits.
        if (!release.getString("file").equals("IRON-Fitness-v" + version + ".apk")
                || !release.getString("sha256").matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Invalid release file");
        Object rawSize = release.get("size");
        if (!(rawSize instanceof Integer || rawSize instanceof Long))
            throw new IllegalArgumentException("Invalid release size");
        long size = ((Number)rawSize).longValue();
        // 100 MiB, or 104,857,600 bytes, is the largest size accepted.
        if (size < 1 || size > 100L * 1024L * 1024L)
            throw new IllegalArgumentException("Invalid release size");
        // An equal or lower build gives null, so only strictly newer releases are offered.
        return build > installed ? new UpdateRelease((int)build, version, release.getString("sha256"), size) : null;
    }

    String downloadUrl() { return "https://updates.example/download/IRON-Fitness.apk?build=" + build; }
}
