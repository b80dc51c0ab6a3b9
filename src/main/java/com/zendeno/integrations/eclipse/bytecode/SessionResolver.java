/*
 * Maps a SourceLocation (package, class name that may carry $N anonymous suffixes, method name and
 * JVM method signature) to a JDT element and opens it in an editor. openLocation first calls
 * findType, which strips the numeric suffixes into a list of indexes and searches the session
 * projects, then their required projects, then every workspace project. The indexes are then
 * walked through anonymous types by resolveNestedType, findMethod picks a method in three looser
 * passes, and findLineNumber reads a line from the compiled class file when no method is matched.
 * reveal does the editor work later on the display thread, and getPackageNames reads the same
 * projects array.
 */
package com.zendeno.integrations.eclipse.bytecode;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.util.CommandFactory.SourceLocation;
import com.zendeno.integrations.util.PackageNames;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.IMethod;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IRegion;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * <p>This class is responible for translating a {@link SourceLocation} object
 * into an Eclipse element or open an editor for the location specified.</p>
 */
public class SessionResolver {

	/**
	 * May be empty; null entries are skipped by every loop over it.
	 */
	private IJavaProject[] projects;

	/**
	 * <p>Create a new <code>SessionResolver</code> object.</p>
	 *
	 * @param projects the referenced projects - sometimes, they are not referenced in the classpath directly
	 */
	public SessionResolver(IJavaProject[] projects) {
		this.projects = projects;
	}

	/**
	 * <p>Open an editor for the source location specified.</p>
	 *
	 * @param location the source location
	 * @return true if the lookup was successful.
	 */
	public boolean openLocation(SourceLocation location) {
		IJavaElement elementTree;
		try {
			// Filled by findType with 1-based anonymous class indexes, outermost first, or -1 for
			// an index that could not be parsed.
			List<Integer> nestedSpecs = new ArrayList<>();

			IType type = findType(location, nestedSpecs);
			if (type == null) {
				return false;
			}

			elementTree = type;
			IType javaElement = type;
			if (!nestedSpecs.isEmpty()) {
				// Cleared so that, unless the nested walk succeeds, findMethod is skipped and the
				// line lookup runs on the outer type, which elementTree still holds.
				javaElement = null;
				try {
					// A -1 marks an unreadable index, so the walk is not attempted at all.
					if (!nestedSpecs.contains(-1)) {
						IType nestedType = resolveNestedType(nestedSpecs, type);
						if (nestedType != null) {
							elementTree = nestedType;
							javaElement = nestedType;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Stays -1 unless the class file lookup finds a line; reveal jumps to a line only when
			// it is positive.
			int lineNo = -1;

			try {
				if (location.getMethodName() != null) {
					IMethod method = null;
					if (javaElement != null) {
						method = findMethod(location, javaElement);
					}
					if (method != null) {
						elementTree = method;
					}
					else {
						// findLineNumber matches class file names against getClassName, which
						// keeps its $N suffix, so Outer$Inner$3 is read from Outer$Inner$3.class.
						lineNo = findLineNumber(location, type);
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			// true means a type was found; whether the editor actually opens is decided later on
			// the display thread and is not reflected here.
			reveal(elementTree, lineNo);
			return true;
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	private static int findLineNumber(SourceLocation location, IType type) {
		ICompilationUnit compilationUnit = type.getCompilationUnit();
		if (compilationUnit != null) {
			// The region holds just this compilation unit, so the generated resources are its
			// class files, nested and anonymous ones included.
			IRegion region = JavaCore.newRegion();
			region.add(compilationUnit);
			IResource[] generatedResources = JavaCore.getGeneratedResources(region, false);

			for (IResource resource : generatedResources) {
				IPath path = resource.getLocation();
				if (path == null) {
					continue;
				}
				File file = path.toFile();
				if (file != null) {
					String fileName = file.getName();
					if (fileName.endsWith(".class")) {
						// Drops the six characters of ".class", leaving e.g. Outer$1 from
						// Outer$1.class.
						String typeName = fileName.substring(0, fileName.length() - 6);
						if (typeName.equals(location.getClassName())) {
							return LineNumberFinder.findLineNumber(file, location.getMethodName(), location.getMethodSignature());
						}
					}
				}
			}
		}
		return -1;
	}

	private static IMethod findMethod(SourceLocation location, IType javaElement) throws JavaModelException {
		// Parameter types come in descriptor form, e.g. "(Ljava/lang/String;I)V" gives
		// "Ljava/lang/String;" and "I", while JDT methods report source signatures, hence the
		// normalizing compare.
		final String[] paramTypes = Signature.getParameterTypes(location.getMethodSignature());
		IMethod[] methods = javaElement.getMethods();
		for (IMethod method : methods) {
			// Strictest pass: matching name and matching normalized parameter types, which
			// separates overloads.
			if (matchesMethod(location, javaElement, method) && sameParameterTypes(method.getParameterTypes(), paramTypes)) {
				return method;
			}
		}

		// fall back to matching the number of parameters
		for (IMethod method : methods) {
			// Used when types differ only in ways normalizeSignature does not bridge; the first
			// overload with the same parameter count wins.
			if (matchesMethod(location, javaElement, method) && method.getParameterTypes().length == paramTypes.length) {
				return method;
			}
		}

		// if that fails as well, match on the name alone
		for (IMethod method : methods) {
			if (matchesMethod(location, javaElement, method)) {
				return method;
			}
		}
		return null;
	}

	/**
	 * Each index is 1-based and picks among the anonymous types declared directly in the current
	 * type's members, those inside fields and initializers first, then those inside methods.
	 * Example: with one anonymous type in a field initializer and one in a method, index 2 selects
	 * the method's one; each selected type becomes the parent for the next index.
	 */
	private static IType resolveNestedType(List<Integer> nestedSpecs, IType type) throws JavaModelException {
		for (final Integer nestedSpec : nestedSpecs) {
			IJavaElement[] allChildren = type.getChildren();
			if (allChildren == null) {
				return null;
			}
			Stream<IJavaElement> memberStream = Arrays.stream(allChildren)
					.filter(element -> {
						int elementType = element.getElementType();
						return elementType == IJavaElement.FIELD ||
								elementType == IJavaElement.INITIALIZER;
					});
			Stream<IJavaElement> methodStream = Arrays.stream(allChildren)
					.filter(element -> element.getElementType() == IJavaElement.METHOD);
			List<IJavaElement> allChildrenList = collectAnonymousTypes(memberStream);
			List<IJavaElement> methodsList = collectAnonymousTypes(methodStream);

			List<IJavaElement> javaElements = new ArrayList<>(allChildrenList);
			javaElements.addAll(methodsList);

			// An index larger than the number of anonymous types found yields null, leaving
			// openLocation on the outer type.
			if (javaElements.size() >= nestedSpec) {
				IJavaElement javaElement = javaElements.get(nestedSpec - 1);
				type = (IType) javaElement;
			}
			else {
				return null;
			}
		}
		return type;
	}

	/**
	 * JavaModelException is wrapped unchecked so it can leave the lambdas; it ends in
	 * openLocation's handler around the nested walk.
	 */
	private static List<IJavaElement> collectAnonymousTypes(Stream<IJavaElement> stream) {
		return stream.map(element -> {
					try {
						return ((IMember) element).getChildren();
					} catch (JavaModelException e) {
						throw new RuntimeException(e);
					}
				})
				.filter(Objects::nonNull)
				.flatMap(Arrays::stream)
				.filter(element -> {
					try {
						return element instanceof IType && ((IType) element).isAnonymous();
					} catch (JavaModelException e) {
						throw new RuntimeException(e);
					}
				}).collect(Collectors.toList());
	}

	private static boolean matchesMethod(SourceLocation location, IType type, IMethod method) {
		// Bytecode names constructors <init>, while JDT names them after the type's simple name,
		// so both forms are accepted.
		return method.getElementName().equals(location.getMethodName()) ||
				"<init>".equals(location.getMethodName()) && method.getElementName().equals(type.getElementName());
	}

	/**
	 * Cuts off the anonymous inner class identifiers from the qualified class name.<br/>
	 * E.g. test.Outer$Inner$3 will be cut to test.Outer$Inner and nestedSpecs will contain [3]
	 *
	 * @param qualifiedName the qualified class name
	 * @param nestedSpecs receives the anonymous class indexes, -1 for an index that could not be parsed
	 * @return the qualified class name without the anonymous class identifiers.
	 */
	private static String stripAnonymousSuffix(String qualifiedName, List<Integer> nestedSpecs) {
		// Example: test.Outer$1$2 becomes test.Outer with [1, 2], since each index is inserted at
		// the front. Stops at a $ not followed by a digit, a trailing $, or a $ inside the package
		// part.
		String result = qualifiedName;
		int packageEnd = result.lastIndexOf(".");
		int idx = result.lastIndexOf('$');
		while (idx > packageEnd && idx + 1 < result.length()) {
			if (!Character.isDigit(result.charAt(idx + 1))) {
				return result;
			}
			try {
				// A suffix starting with a digit can still fail to parse, such as "1a" or a value
				// beyond int range.
				nestedSpecs.add(0, Integer.parseInt(result.substring(idx + 1)));
			}
			catch (Exception ignored) {
				nestedSpecs.add(0, -1);
			}
			result = result.substring(0, idx);
			idx = result.lastIndexOf('$');
		}
		return result;
	}

	private static String qualifiedName(SourceLocation location) {
		String packageName = location.getPackageName();
		String className = location.getClassName();
		// The default package has an empty name, so no leading dot is added.
		return packageName.isEmpty() ? className : (packageName + '.' + className);
	}

	private IType findType(SourceLocation location, List<Integer> nestedIndexes) throws JavaModelException {
		String typeName = qualifiedName(location);
		// Member types are looked up with dots, e.g. test.Outer$Inner as test.Outer.Inner.
		String strippedName = stripAnonymousSuffix(typeName, nestedIndexes).replace('$', '.');
		for (IJavaProject project : projects) {
			if (project != null) {
				IType type = project.findType(strippedName);
				if (type != null) {
					return type;
				}
			}
		}
		// Second pass covers projects named as required by the session projects; names that do not
		// exist in the workspace are skipped.
		IJavaModel javaModel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
		for (IJavaProject project : projects) {
			if (project == null) {
				continue;
			}
			String[] requiredProjectNames = project.getRequiredProjectNames();
			if (requiredProjectNames != null) {
				for (String s : requiredProjectNames) {
					IJavaProject requiredProject = javaModel.getJavaProject(s);
					IType type = requiredProject.exists() ? requiredProject.findType(strippedName) : null;
					if (type != null) {
						return type;
					}
				}
			}
		}
		// Last resort over all workspace Java projects; the first project that knows the name
		// wins.
		for (IJavaProject project : javaModel.getJavaProjects()) {
			IType type = project.findType(strippedName);
			if (type != null) {
				return type;
			}
		}
		return null;
	}

	private static boolean sameParameterTypes(String[] params1, String[] params2) {
		if (params1.length != params2.length) return false;
		for (int i = 0; i < params1.length; i++) {
			if (!normalizeSignature(params1[i]).equals(normalizeSignature(params2[i]))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Brings descriptor and source forms to one shape: slashes become dots, primitive types are
	 * returned unchanged, and reference types are erased and cut to the simple name after the last
	 * $, then rebuilt as a Q signature with the original array brackets, so Ljava/lang/String; and
	 * QString; reduce to the same form.
	 */
	private static String normalizeSignature(String s) {
		s = s.replace('/', '.');
		int arrayCount = Signature.getArrayCount(s);
		String elementType = Signature.getElementType(s);
		if (Signature.getTypeSignatureKind(elementType) == Signature.BASE_TYPE_SIGNATURE) {
			return s;
		}
		elementType = Signature.getTypeErasure(elementType);
		if ((elementType.startsWith("Q") || elementType.startsWith("L")) && elementType.endsWith(";")) {
			elementType = elementType.substring(1);
			elementType = Signature.getSimpleName(elementType);
			int dollarIdx = elementType.lastIndexOf('$');
			if (dollarIdx > -1 && dollarIdx < elementType.length() - 1) {
				elementType = elementType.substring(dollarIdx + 1);
			}
			s = "Q" + elementType;
			for (int i = 0; i < arrayCount; i++) {
				s = '[' + s;
			}
		}
		return s;
	}

	/**
	 * Editor calls must run on the display thread; asyncExec queues the work, so openLocation
	 * returns before the editor opens.
	 */
	private void reveal(final IJavaElement je, final int lineNo) {
		EclipsePlugin.getDefault().getDisplay().asyncExec(new Runnable() {

			@Override
			public void run() {
				try {
					IEditorPart part = JavaUI.openInEditor(je);
					if (lineNo > 0) {
						if (part instanceof ITextEditor) {
							ITextEditor ite = (ITextEditor) part;
							IDocument document = ite.getDocumentProvider().getDocument(ite.getEditorInput());
							try {
								// lineNo is 1-based while document lines are 0-based.
								int startOffset = document.getLineOffset(lineNo - 1);
								ite.selectAndReveal(startOffset, 0);
								ite.getSite().getPage().activate(ite);
							}
							catch (BadLocationException ignored) {
							}
						}
					}
					else {
						// Without a line, the element itself (method or type) is selected in the
						// editor.
						JavaUI.revealInEditor(part, je);
					}
					EclipsePlugin.getDefault().showMainWindow();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * <p>Get the list of package names for which we found compilation units in the session's Java projects.</p>
	 *
	 * @return a list of package names.
	 */
	public List<String> getPackageNames() {
		// A set keeps each name once across projects; packages without compilation units or marked
		// ignored by PackageNames are left out.
		Set<String> packageNames = new HashSet<>();
		for (IJavaProject project : projects) {
			if (project == null) {
				continue;
			}
			try {
				for (IPackageFragment packageFragment : project.getPackageFragments()) {
					String packageName = packageFragment.getElementName();
					if (packageFragment.getCompilationUnits().length > 0 && !PackageNames.isIgnored(packageName)) {
						packageNames.add(packageName);
					}
				}
			}
			catch (Exception e) {
				// A failing project is reported and skipped; names already added from it stay in
				// the set.
				e.printStackTrace();
			}
		}
		return PackageNames.toList(packageNames);
	}
}
