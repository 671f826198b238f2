/*
 * Stand-in for org.ffmpeg.android.FfmpegController of the ffmpeg-android library, which ships its
 * own ffmpeg binary: this one runs the host's ffmpeg (Debian package "ffmpeg") from the PATH.
 * Without it, starting the process throws IOException as a failed start would.
 */
package org.ffmpeg.android;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class FfmpegController {
	private File workDir;

	/**
	 * Context is unused and nothing is installed, unlike the library, which installs its ffmpeg
	 * binary.
	 */
	public FfmpegController(Context context, File workDir) throws IOException {
		this.workDir = workDir;
	}

	public void processVideo(Clip in, Clip out, boolean enableExperimental, ShellUtils.ShellCallback sc) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("ffmpeg");
		cmd.add("-y");
		cmd.add("-i");
		cmd.add(in.path);
		if (out.videoFps != null) {
			cmd.add("-r");
			cmd.add(out.videoFps);
		}
		if (out.width > 0 && out.height > 0) {
			cmd.add("-s");
			cmd.add(out.width + "x" + out.height);
		}
		if (out.videoCodec != null) {
			cmd.add("-vcodec");
			cmd.add(out.videoCodec);
		}
		if (out.audioCodec != null) {
			cmd.add("-acodec");
			cmd.add(out.audioCodec);
		}
		if (enableExperimental) {
			cmd.add("-strict");
			cmd.add("experimental");
		}
		if (out.format != null) {
			cmd.add("-f");
			cmd.add(out.format);
		}
		cmd.add(out.path);
		run(cmd, sc);
	}

	public void makeThumbnail(String videoPath, String imagePath, ShellUtils.ShellCallback sc) throws Exception {
		List<String> cmd = new ArrayList<String>();
		cmd.add("ffmpeg");
		cmd.add("-y");
		cmd.add("-i");
		cmd.add(videoPath);
		cmd.add("-vframes");
		cmd.add("1");
		cmd.add(imagePath);
		run(cmd, sc);
	}

	private void run(List<String> cmd, ShellUtils.ShellCallback sc) throws IOException, InterruptedException {
		ProcessBuilder pb = new ProcessBuilder(cmd);
		pb.directory(workDir);
		pb.redirectErrorStream(true);
		Process process = pb.start();
		BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
		String line;
		while ((line = reader.readLine()) != null) {
			sc.shellOut(line);
		}
		reader.close();
		sc.processComplete(process.waitFor());
	}
}
